/*
 * Builds the app's home screen in Jetpack Compose. From top to bottom it shows a top bar, a
 * portrait area, two columns of feature tiles, a drawn wave line, a voice/model panel, a chat
 * entry bar and a row of chips. HomeScreen holds no navigation of its own: every tap goes to one
 * of its callback parameters, and onNavigate receives a route string such as "tasks" or "files".
 * HomeTile and HomeChip each wrap a GlyphIcon and a label in a bordered clickable box, and
 * tapEffect scales that box and recolours its border while it is pressed. GlyphIcon draws each
 * icon by hand on a Canvas, picking the shape from a string kind and scaling it to the canvas
 * size.
 */
package com.telrivex.jarvis

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Fills tiles and chips. It is also GlyphIcon's default innerColor, which paints holes such as the
 * camera lens and the eye pupil over a filled glyph.
 */
val TileBg = Color(0xFF14192C)
val TileBorder = Color(0xFF7C5CF1)
@get:JvmName("tileBg") val tileBg get() = TileBg
@get:JvmName("tileBorder") val tileBorder get() = TileBorder

// Glyph colours of the home-screen tiles and chips.
val ColCamera = Color(0xFFFF8A80)
val ColAiTools = Color(0xFFB39DDB)
val ColTasks = Color(0xFF80CBC4)
/**
 * Same getter renaming as above, so colTasks does not clash with the getter generated for
 * ColTasks.
 */
@get:JvmName("colTasks") val colTasks get() = ColTasks
val ColApps = Color(0xFFF48FB1)
val ColMemory = Color(0xFFDCE775)
val ColAutomation = Color(0xFFFFB74D)
/**
 * Same getter renaming, so colAutomation does not clash with the getter generated for
 * ColAutomation.
 */
@get:JvmName("colAutomation") val colAutomation get() = ColAutomation
val ColMore = Color(0xFF4DD0E1)
val ColVoice = Color(0xFFA284FF)
val ColCharacter = Color(0xFFFF7096)
val ColFiles = Color(0xFFFFF176)
val ColWeb = Color(0xFF90CAF9)

/**
 * Keeps no state except the portrait bitmap. The three trailing parameters default to a no-op or
 * false, so callers may leave them out.
 */
@Composable
fun HomeScreen(
    onOpenHologram: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenApps: () -> Unit,
    onOpenCamera: () -> Unit,
    onOpenVoices: () -> Unit,
    onNavigate: (String) -> Unit = {},
    onOpenModel: () -> Unit = {},
    hologramVisible: Boolean = false,
) {
    // Only two children take weight: the portrait Box and the tile Row, both 1f. All other
    // children are measured at their natural height first, and those two split what remains
    // equally. Example: on an 800dp tall screen where the fixed rows take 300dp, each weighted
    // child gets 250dp.
    Column(
        Modifier.fillMaxSize().background(appGradient).padding(horizontal = 10.dp),
    ) {
        // Top bar
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The launcher icon doubles as the brand logo in the top bar.
            Image(
                painter = painterResource(id = R.mipmap.ic_launcher),
                contentDescription = "Adix AI icon",
                modifier = Modifier.size(40.dp),
            )
            Spacer(Modifier.width(8.dp))
            Column {
                Text(
                    "Adix AI 2.0",
                    color = textMain,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "V2.0",
                    color = textDim,
                    fontSize = 11.sp,
                )
            }
            // The weighted spacer takes all free width, pushing the gear button to the right edge.
            Spacer(Modifier.weight(1f))
            // The gear calls onOpenVoices, the same callback as the Voice chip at the bottom.
            Box(
                Modifier.size(34.dp).clickable { onOpenVoices() },
                contentAlignment = Alignment.Center,
            ) {
                GlyphIcon("gear", textMain, Modifier.size(24.dp))
            }
        }

        // Hologram area — Adix AI portrait fills the centre of the home screen.
        // With hologramVisible the portrait comes from the drawable resource;
        // otherwise a bitmap from FastImage is shown once it is available.
        Box(
            Modifier
              .fillMaxWidth()
              .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // The drawable branch paints at once through painterResource. The else branch draws
            // nothing until a bitmap exists, so the gradient shows through while it loads.
            if (hologramVisible) {
                Image(
                    painter = painterResource(id = R.drawable.hologram_girl_mouth0_cut),
                    contentDescription = "Adix AI",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                val context = LocalContext.current
                // Seed from the memory cache synchronously; if nothing is cached yet,
                // load the bitmap in a coroutine.
                var holo by remember {
                    // remember keeps holo across recompositions, so FastImage.cached is asked only
                    // when this branch first enters composition.
                    mutableStateOf(FastImage.cached(R.drawable.hologram_girl_mouth0_cut))
                }
                // LaunchedEffect(Unit) runs once each time this branch enters composition. When
                // the cache lookup gave null, it calls FastImage.load, and assigning holo triggers
                // the recomposition that shows the image. If hologramVisible turns true, the
                // effect is cancelled and the remembered state dropped, so coming back repeats the
                // lookup.
                LaunchedEffect(Unit) {
                    if (holo == null) {
                        holo = FastImage.load(context, R.drawable.hologram_girl_mouth0_cut)
                    }
                }
                // While holo is null no Image is emitted and the Box stays empty.
                holo?.let { bmp ->
                    Image(
                        bitmap = bmp,
                        contentDescription = "Adix AI",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }

        // Two groups of buttons — Column 1: camera + AI tools; Column 2: others.
        // Both columns take weight 0.8 with a 1.8 spacer between them, and their
        // tiles are spaced 10dp apart around the vertical centre.
        // verticalScroll lets ALL buttons stay reachable even on small screens
        // by allowing the column to overflow when needed.
        val col1Scroll = rememberScrollState()
        // Each column gets its own scroll state, so the two scroll independently of each other.
        val col2Scroll = rememberScrollState()
        // The row shares the height left by the bars below with the portrait (both weight 1f),
        // so neither takes it all.
        Row(
            Modifier.fillMaxWidth().weight(1f).padding(vertical = 4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With weights 0.8, 1.8 and 0.8 (3.4 in total), each column gets about 23.5% of the
            // row width and the spacer about 53%. Example: a 360dp screen minus the 20dp
            // horizontal padding leaves 340dp, giving columns of 80dp and a spacer of 180dp.
            Column(
                modifier = Modifier
                    .weight(0.8f)
                    .fillMaxHeight()
                    .verticalScroll(col1Scroll)
                    .padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
            ) {
                // The first string picks the GlyphIcon branch, so it must match one of the kinds
                // handled there. onOpenCamera is passed straight through as the click handler.
                HomeTile("camera", "Camera", ColCamera, modifier = Modifier.height(56.dp), onOpenCamera)
                // Routes go to onNavigate as plain strings, so they must match the names the
                // caller handles.
                HomeTile("tools", "AI Tools", ColAiTools, modifier = Modifier.height(56.dp)) { onNavigate("aitools") }
            }
            // Empty middle space so the two columns remain visually separated
            // even when one of them overflows.
            Spacer(Modifier.weight(1.8f))
            // Five 56dp tiles with four 10dp gaps need 320dp, plus 16dp of padding, so 336dp in
            // all. When the row is shorter than that, this column scrolls.
            Column(
                modifier = Modifier
                    .weight(0.8f)
                    .fillMaxHeight()
                    .verticalScroll(col2Scroll)
                    .padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
            ) {
                HomeTile("tasks", "Tasks", ColTasks, modifier = Modifier.height(56.dp)) { onNavigate("tasks") }
                // Apps has its own callback instead of going through onNavigate.
                HomeTile("apps", "Apps", ColApps, modifier = Modifier.height(56.dp)) { onOpenApps() }
                HomeTile("memory", "Memory", ColMemory, modifier = Modifier.height(56.dp)) { onNavigate("memory") }
                HomeTile("automation", "Automation", ColAutomation, modifier = Modifier.height(56.dp)) { onNavigate("automation") }
                // The Briefing tile is coloured with ColMore.
                HomeTile("briefing", "Briefing", ColMore, modifier = Modifier.height(56.dp)) { onNavigate("briefing") }
            }
        }

        // Decorative wave line
        Canvas(Modifier.fillMaxWidth().height(16.dp).padding(vertical = 2.dp)) {
            // The line is built from 61 points (i from 0 to 60). seg is w/60, so the last point
            // lands exactly at x = w.
            val p = Path()
            val w = size.width
            val h = size.height
            // After the 2dp vertical padding the canvas is 12dp tall. amp is then about 3.84dp
            // around a midY of 6dp, so the line stays between roughly 2.2dp and 9.8dp.
            val amp = h * 0.32f
            val seg = w / 60f
            val midY = h / 2
            for (i in 0..60) {
                val x = i * seg
                // Odd points are damped to 60% of the amplitude, which makes the line jagged.
                // Example: i = 3 gives sin(1.65) ≈ 0.997, scaled to about 0.6 × amp.
                val y = midY + sin(i * 0.55f) * amp * (if (i % 2 == 0) 1f else 0.6f)
                // The first point starts the path with moveTo and every later one extends it with
                // lineTo, giving a single polyline.
                if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
            }
            // Stroke(2f) is measured in pixels, not dp, so the line gets thinner relative to the
            // layout on denser screens.
            drawPath(p, neonPurple.copy(alpha = 0.7f), style = Stroke(2f))
        }

        // Big "Hey Adix AI" panel with mic and Model
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both pills have weight 1f and the spacers on either side are the same 14dp, so the
            // 60dp mic button stays centred between them.
            Box(
                Modifier
                    .weight(1f)
                    .height(46.dp)
                    .border(1.5.dp, neonPurple, RoundedCornerShape(23.dp))
                    .clickable { onOpenHologram() },
                contentAlignment = Alignment.Center,
            ) {
                // Tapping this pill and tapping the mic button both call onOpenHologram.
                Text("Hey Adix AI", color = textMain, fontSize = 15.sp)
            }
            Spacer(Modifier.width(14.dp))
            // The Box stacks its children in order: the glow at the back, the clipped icon in the
            // middle, and the ring drawn last on top.
            Box(
                Modifier.size(60.dp).clickable { onOpenHologram() },
                contentAlignment = Alignment.Center,
            ) {
                // Radial cyan glow behind the mic icon
                Box(
                    Modifier
                        .size(58.dp)
                        .background(
                            Brush.radialGradient(
                                0f to neonCyan.copy(alpha = 0.5f),
                                0.55f to neonCyan.copy(alpha = 0.2f),
                                1f to Color.Transparent,
                            ),
                            CircleShape,
                        ),
                )
                // The square launcher icon is cropped and clipped to a circle so it fits inside
                // the ring.
                Image(
                    painter = painterResource(id = R.mipmap.ic_launcher),
                    contentDescription = "Adix AI mic",
                    modifier = Modifier.size(38.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
                // This ring is the same 60dp as its parent, so the cyan border traces the outer
                // edge of the button.
                Box(
                    Modifier
                        .size(60.dp)
                        .border(2.5.dp, neonCyan, CircleShape),
                )
            }
            Spacer(Modifier.width(14.dp))
            Box(
                Modifier
                    .weight(1f)
                    .height(46.dp)
                    .border(1.5.dp, neonPurple, RoundedCornerShape(23.dp))
                    .clickable { onOpenModel() },
                contentAlignment = Alignment.Center,
            ) {
                // Tapping this pill calls onOpenModel, which does nothing by default.
                Text("Model", color = textMain, fontSize = 15.sp)
            }
        }

        // Type command bar
        Row(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .border(1.dp, neonPurple.copy(alpha = 0.6f), RoundedCornerShape(24.dp))
                .background(Color(0xFF0B1226), RoundedCornerShape(24.dp))
                .clickable { onOpenChat() }
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The bar holds no text field. The whole Row is one click target that opens chat, and
            // the placeholder text never changes.
            GlyphIcon("chat", textDim, Modifier.size(16.dp))
            Spacer(Modifier.width(8.dp))
            // The weight lets the text take the free width, which pushes the send glyph to the
            // right end.
            Text("Type to Adix AI...", color = textDim, fontSize = 14.sp, modifier = Modifier.weight(1f))
            GlyphIcon("send", neonCyan, Modifier.size(18.dp))
        }

        // Bottom chips
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // SpaceEvenly spreads the four chips at their own widths. Voice shares onOpenVoices
            // with the gear, and Character shares onOpenHologram with the mic panel.
            HomeChip("mic", "Voice", ColVoice) { onOpenVoices() }
            HomeChip("character", "Character", ColCharacter) { onOpenHologram() }
            HomeChip("files", "Files", ColFiles) { onNavigate("files") }
            HomeChip("web", "Web", ColWeb) { onNavigate("web") }
        }
    }
}

// A press "pops" the element up with a little scale, so every button gives
// instant visual feedback on tap.
@Composable
private fun Modifier.tapEffect(pressed: Boolean): Modifier =
    graphicsLayer {
        // graphicsLayer scales only the drawing, not the layout, so neighbouring elements do not
        // move. The scale is about the centre by default; for example, a 56dp tile is drawn about
        // 62.7dp tall while pressed.
        val s = if (pressed) 1.12f else 1f
        scaleX = s
        scaleY = s
    }

/**
 * Fills the width of its parent column. The caller sets the height through modifier.
 */
@Composable
fun HomeTile(kind: String, label: String, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The same remembered source feeds both clickable and collectIsPressedAsState, so the press
    // state follows exactly the gestures that fire onClick.
    val interaction = remember { MutableInteractionSource() }
    // Reading .value during composition makes each press or release recompose the tile, updating
    // its scale and border colour.
    val pressed = interaction.collectIsPressedAsState().value
    // Order matters here. tapEffect comes first so the whole tile scales. border sits outside
    // background, so the border is drawn over the fill. clickable comes before padding, so the
    // ripple and touch area cover the full tile.
    Column(
        modifier
            .fillMaxWidth()
            .tapEffect(pressed = pressed)
            .border(1.5.dp, if (pressed) neonCyan else TileBorder, RoundedCornerShape(16.dp))
            .background(TileBg.copy(alpha = 0.88f), RoundedCornerShape(16.dp))
            .clickable(interactionSource = interaction, indication = LocalIndication.current, onClick = onClick)
            .padding(4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The glyph is fixed at 16dp regardless of the tile height, and the Column centres it
        // together with the label.
        GlyphIcon(kind, color, Modifier.size(16.dp))
        Spacer(Modifier.height(2.dp))
        // maxLines = 1 keeps long labels from wrapping inside the narrow tile.
        Text(label, color = textMain, fontSize = 11.sp, maxLines = 1)
    }
}

/**
 * Unlike HomeTile, the chip takes no modifier and sizes itself to its content. Its border uses 80%
 * alpha and smaller 12dp corners.
 */
@Composable
fun HomeChip(kind: String, label: String, color: Color, onClick: () -> Unit) {
    // This interaction source plays the same role as in HomeTile, linking the press state to the
    // click.
    val interaction = remember { MutableInteractionSource() }
    val pressed = interaction.collectIsPressedAsState().value
    Column(
        Modifier
            .tapEffect(pressed = pressed)
            .border(1.dp, if (pressed) neonCyan else TileBorder.copy(alpha = 0.8f), RoundedCornerShape(12.dp))
            .background(TileBg.copy(alpha = 0.88f), RoundedCornerShape(12.dp))
            .clickable(interactionSource = interaction, indication = LocalIndication.current, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GlyphIcon(kind, color, Modifier.size(16.dp))
        Spacer(Modifier.height(2.dp))
        // The 9sp single-line label keeps the four chips compact enough to fit in one row.
        Text(label, color = textMain, fontSize = 9.sp, maxLines = 1)
    }
}

/**
 * Shapes are placed as fractions of w and h, so a non-square canvas stretches them. r is half the
 * shorter side, and stroke is 24% of r; for example, a 16px canvas gives r = 8 and stroke ≈
 * 1.92px.
 */
@Composable
fun GlyphIcon(kind: String, color: Color, modifier: Modifier = Modifier, innerColor: Color = TileBg) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val cx = w / 2
        val cy = h / 2
        val r = minOf(w, h) / 2
        val stroke = r * 0.24f

        // The when has no else branch, so an unknown kind leaves the canvas blank.
        when (kind) {
            "chat" -> {
                // A rounded bubble with a small triangular tail hanging below it, from 0.76h down
                // to 0.94h.
                drawRoundRect(color, topLeft = Offset(w * 0.1f, h * 0.18f), size = Size(w * 0.8f, h * 0.58f), cornerRadius = CornerRadius(r * 0.32f))
                val t = Path().apply {
                    moveTo(w * 0.3f, h * 0.76f)
                    lineTo(w * 0.3f, h * 0.94f)
                    lineTo(w * 0.5f, h * 0.76f)
                    close()
                }
                drawPath(t, color)
            }
            "mic" -> {
                // The capsule body of the microphone, its corners rounded by the stroke width.
                drawRoundRect(color, topLeft = Offset(w * 0.38f, h * 0.10f), size = Size(w * 0.24f, h * 0.48f), cornerRadius = CornerRadius(stroke))
                // Angles start at 3 o'clock and grow clockwise because y points down. A 0° to 180°
                // sweep therefore passes through the bottom, drawing the U-shaped cradle under the
                // capsule.
                drawArc(color, startAngle = 0f, sweepAngle = 180f, useCenter = false,
                        topLeft = Offset(w * 0.25f, h * 0.32f), size = Size(w * 0.5f, h * 0.42f), style = Stroke(width = stroke))
                drawLine(color, Offset(w * 0.5f, h * 0.74f), Offset(w * 0.5f, h * 0.92f), strokeWidth = stroke)
            }
            "gear" -> {
                // The ring's outer edge sits at 0.4r + 0.144r = 0.544r (half of the 0.288r
                // stroke). The teeth start at 0.6r, so a small gap separates them from the ring.
                drawCircle(color, radius = r * 0.4f, center = Offset(cx, cy), style = Stroke(width = stroke * 1.2f))
                for (i in 0..7) {
                    // Eight teeth spaced every 45°. cos and sin run on Double, so their results
                    // are converted back to Float.
                    val a = Math.toRadians((i * 45).toDouble())
                    drawLine(
                        color,
                        Offset(cx + (cos(a) * r * 0.6f).toFloat(), cy + (sin(a) * r * 0.6f).toFloat()),
                        Offset(cx + (cos(a) * r * 0.92f).toFloat(), cy + (sin(a) * r * 0.92f).toFloat()),
                        strokeWidth = stroke * 1.2f, cap = StrokeCap.Round,
                    )
                }
            }
            "vision" -> {
                val eye = Path().apply {
                    moveTo(w * 0.08f, h * 0.5f)
                    // Two mirrored cubic curves form the upper and lower lids of an almond-shaped
                    // eye.
                    cubicTo(w * 0.3f, h * 0.12f, w * 0.7f, h * 0.12f, w * 0.92f, h * 0.5f)
                    cubicTo(w * 0.7f, h * 0.88f, w * 0.3f, h * 0.88f, w * 0.08f, h * 0.5f)
                }
                drawPath(eye, color)
                // The pupil is painted in innerColor over the filled eye, so it reads as a hole.
                drawCircle(innerColor, radius = r * 0.28f, center = Offset(cx, cy))
            }
            "memory" -> {
                // A bookmark shape: a rectangle whose bottom edge has a V notch rising to 0.72h.
                val f = Path().apply {
                    moveTo(w * 0.28f, h * 0.1f)
                    lineTo(w * 0.72f, h * 0.1f)
                    lineTo(w * 0.72f, h * 0.9f)
                    lineTo(w * 0.5f, h * 0.72f)
                    lineTo(w * 0.28f, h * 0.9f)
                    close()
                }
                drawPath(f, color)
            }
            "key" -> {
                // A ring in the upper left, a thick shaft running to the lower right, and one
                // short tooth on the shaft.
                drawCircle(color, radius = r * 0.36f, center = Offset(w * 0.3f, h * 0.32f), style = Stroke(width = stroke * 1.2f))
                drawLine(color, Offset(w * 0.42f, h * 0.45f), Offset(w * 0.82f, h * 0.86f), strokeWidth = stroke * 1.4f, cap = StrokeCap.Round)
                drawLine(color, Offset(w * 0.64f, h * 0.68f), Offset(w * 0.74f, h * 0.56f), strokeWidth = stroke, cap = StrokeCap.Round)
            }
            "tools" -> {
                // A ring with a diagonal handle, like a magnifier, starting just outside the ring
                // toward the lower right.
                drawCircle(color, radius = r * 0.4f, center = Offset(w * 0.34f, h * 0.34f), style = Stroke(width = stroke * 1.2f))
                drawLine(color, Offset(w * 0.47f, h * 0.47f), Offset(w * 0.84f, h * 0.84f), strokeWidth = stroke * 1.4f, cap = StrokeCap.Round)
            }
            "apps" -> {
                // Two cells plus one gap span 1.72r + 0.28r = 2r, so the 2×2 grid exactly fills
                // the square from (cx − r, cy − r).
                val cell = r * 0.86f
                val spc = r * 0.28f
                for (row in 0..1) for (col in 0..1) {
                    drawRoundRect(color, topLeft = Offset(cx - r + col * (cell + spc), cy - r + row * (cell + spc)), size = Size(cell, cell), cornerRadius = CornerRadius(cell * 0.3f))
                }
            }
            "camera" -> {
                // The camera body, a rectangular bump on top, and a lens hole painted in
                // innerColor.
                drawRoundRect(color, topLeft = Offset(w * 0.08f, h * 0.3f), size = Size(w * 0.84f, h * 0.55f), cornerRadius = CornerRadius(stroke))
                drawRect(color, topLeft = Offset(w * 0.36f, h * 0.14f), size = Size(w * 0.28f, h * 0.2f))
                drawCircle(innerColor, radius = r * 0.3f, center = Offset(cx, h * 0.57f))
            }
            "tasks" -> {
                // A check mark above a line.
                val chk = Path().apply {
                    // An open three-point path (never closed) that is only stroked, giving a check
                    // mark.
                    moveTo(w * 0.16f, h * 0.5f)
                    lineTo(w * 0.36f, h * 0.72f)
                    lineTo(w * 0.7f, h * 0.22f)
                }
                // Stroke style is needed because filling an open path would close it into a
                // triangle.
                drawPath(chk, color, style = Stroke(width = stroke * 1.4f, cap = StrokeCap.Round))
                drawLine(color, Offset(w * 0.2f, h * 0.88f), Offset(w * 0.82f, h * 0.88f), strokeWidth = stroke, cap = StrokeCap.Round)
            }
            "automation" -> {
                // A cycle arrow — repeat/loop.
                drawArc(color, startAngle = 40f, sweepAngle = 270f, useCenter = false,
                        topLeft = Offset(w * 0.14f, h * 0.14f), size = Size(w * 0.72f, h * 0.72f), style = Stroke(width = stroke * 1.2f))
                // The arc runs from 40° through 310°, so its open end lies toward the upper right.
                // This triangle caps it there as an arrowhead.
                val head = Path().apply {
                    moveTo(w * 0.9f, h * 0.34f)
                    lineTo(w * 0.9f, h * 0.1f)
                    lineTo(w * 0.7f, h * 0.26f)
                    close()
                }
                drawPath(head, color)
            }
            "briefing" -> {
                // A document with a few text lines.
                drawRoundRect(color, topLeft = Offset(w * 0.18f, h * 0.08f), size = Size(w * 0.64f, h * 0.84f),
                              cornerRadius = CornerRadius(r * 0.2f), style = Stroke(width = stroke))
                // Three text lines across the outlined page, the last one shorter.
                drawLine(color, Offset(w * 0.32f, h * 0.34f), Offset(w * 0.68f, h * 0.34f), strokeWidth = stroke, cap = StrokeCap.Round)
                drawLine(color, Offset(w * 0.32f, h * 0.5f), Offset(w * 0.68f, h * 0.5f), strokeWidth = stroke, cap = StrokeCap.Round)
                drawLine(color, Offset(w * 0.32f, h * 0.66f), Offset(w * 0.55f, h * 0.66f), strokeWidth = stroke, cap = StrokeCap.Round)
            }
            "voice" -> {
                // A narrower microphone than "mic", with an extra base line at 0.88h.
                drawRoundRect(color, topLeft = Offset(w * 0.40f, h * 0.08f), size = Size(w * 0.20f, h * 0.42f), cornerRadius = CornerRadius(r * 0.2f))
                drawArc(color, startAngle = 0f, sweepAngle = 180f, useCenter = false,
                        topLeft = Offset(w * 0.26f, h * 0.26f), size = Size(w * 0.48f, h * 0.42f), style = Stroke(width = stroke))
                drawLine(color, Offset(w * 0.5f, h * 0.68f), Offset(w * 0.5f, h * 0.88f), strokeWidth = stroke)
                drawLine(color, Offset(w * 0.36f, h * 0.88f), Offset(w * 0.64f, h * 0.88f), strokeWidth = stroke, cap = StrokeCap.Round)
            }
            "character" -> {
                // The head is a filled circle. The half-disc below it runs from 180° through 270°
                // (the top), and useCenter = true fills it as shoulders.
                drawCircle(color, radius = r * 0.4f, center = Offset(cx, h * 0.3f))
                drawArc(color, startAngle = 180f, sweepAngle = 180f, useCenter = true,
                        topLeft = Offset(w * 0.18f, h * 0.56f), size = Size(w * 0.64f, h * 0.52f))
            }
            "files" -> {
                // A folder.
                val folder = Path().apply {
                    // A folder outline: a tab on the upper left steps down to the body's top edge
                    // at 0.3h.
                    moveTo(w * 0.12f, h * 0.2f)
                    lineTo(w * 0.44f, h * 0.2f)
                    lineTo(w * 0.54f, h * 0.3f)
                    lineTo(w * 0.88f, h * 0.3f)
                    lineTo(w * 0.88f, h * 0.82f)
                    lineTo(w * 0.12f, h * 0.82f)
                    close()
                }
                drawPath(folder, color)
            }
            "web" -> {
                // A globe with an equator and a meridian.
                drawCircle(color, radius = r * 0.84f, center = Offset(cx, cy), style = Stroke(width = stroke * 1.1f))
                // A horizontal equator across the globe. A narrow 300° elliptical arc then draws
                // the meridian.
                drawLine(color, Offset(w * 0.08f, cy), Offset(w * 0.92f, cy), strokeWidth = stroke)
                drawArc(color, startAngle = -60f, sweepAngle = 300f, useCenter = false,
                        topLeft = Offset(w * 0.32f, h * 0.08f), size = Size(w * 0.36f, h * 0.84f), style = Stroke(width = stroke))
            }
            "send" -> {
                // A four-point arrow. The inner point at 0.32w cuts a notch into its back, giving
                // a paper-plane shape.
                val s = Path().apply {
                    moveTo(w * 0.2f, h * 0.15f)
                    lineTo(w * 0.85f, h * 0.5f)
                    lineTo(w * 0.2f, h * 0.85f)
                    lineTo(w * 0.32f, h * 0.5f)
                    close()
                }
                drawPath(s, color)
            }
            "more" -> {
                // Three dots of radius 0.2r, evenly spaced across the centre line.
                val s = r * 0.2f
                drawCircle(color, radius = s, center = Offset(w * 0.22f, cy))
                drawCircle(color, radius = s, center = Offset(w * 0.5f, cy))
                drawCircle(color, radius = s, center = Offset(w * 0.78f, cy))
            }
        }
    }
}
