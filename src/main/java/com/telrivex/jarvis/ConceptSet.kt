/*
 * Renders four static full-screen mockups of one assistant home screen, three of them assembled
 * from shared pieces: a starfield backdrop, a top bar, a bottom control deck and the hologram
 * image. ConceptArc, ConceptStage and ConceptOrbit each put a system-bar-padded Column inside
 * StarBg with a different sky colour, then stack TopRow, the art, a message area and controls.
 * ConceptSplash skips those pieces and draws rings and arcs on one Canvas over a flat dark fill.
 * No state is held and no input is handled; icons come from GlyphIcon by string key, and every
 * label is fixed text.
 */
package com.telrivex.jarvis

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// =====================================================================================
//  J.A.R.V.I.S — 4 alag visual concepts
//  Sab shared palette use karte hain (neonCyan, Gold, textMain...) — same app, alag feel.
// =====================================================================================

/* ------------ shared local colors ------------ */
private val Glass = Color(0x14FFFFFF)          // ~8% white
/**
 * Used only as the 1dp outline around Glass-filled shapes, so the translucent fills get a faint
 * cyan rim.
 */
private val Edge  = Color(0x3329E6FF)          // ~20% cyan
/**
 * Internal rather than private, so code in the same module can share this accent; here it marks
 * the USER label, logo halo, reactor arcs and bolt icon.
 */
internal val Gold  = Color(0xFFFFC25C)

/* ------------ little starfield helper ------------ */
@Composable
internal fun StarBg(sky: Color, content: @Composable BoxScope.() -> Unit) {
    // The gradient runs from near-black at the top to the caller's sky colour at the bottom, so
    // each concept gets its own tint while keeping the same dark header.
    Box(
        modifier = Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF04060D), sky)))
    ) {
        // Declared before content() in the Box, so the stars are painted underneath whatever the
        // concept draws.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // fixed seed: same star layout on every draw
            var seed = 7L
            // Linear congruential step; masking to 31 bits keeps seed non-negative, so seed %
            // 10000 is 0..9999 and the result lies in [0, 0.9999]. From seed 7 the first step
            // gives 7724619060, masked to 1282168116, so rnd() returns 0.8116.
            fun rnd(): Float { seed = (seed * 1103515245 + 12345) and 0x7FFFFFFF; return (seed % 10000) / 10000f }
            // Each star takes four rnd() values in argument order (alpha, radius, x, y), giving
            // alpha 0.1–0.35 and radius 0.8–2.4 px; positions are fractions of the canvas, so on
            // resize the same pattern stretches instead of reshuffling.
            repeat(90) {
                drawCircle(
                    color = Color.White.copy(alpha = 0.1f + rnd() * 0.25f),
                    radius = 0.8f + rnd() * 1.6f,
                    center = Offset(rnd() * size.width, rnd() * size.height)
                )
            }
        }
        // Drawn after the Canvas, so concept content always sits above the stars.
        content()
    }
}

/* ------------ shared top bar (JARVIS + char btn + gear) ------------ */
@Composable
internal fun TopRow() {
    // SpaceBetween pins the logo group to the left edge and the two round buttons to the right,
    // whatever the screen width.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Three concentric discs at half, about 22% and about 11% of the smaller side; at 22dp
            // that is radii of 11dp, ~4.8dp and ~2.4dp, a gold halo around a cyan core with a
            // bright centre.
            Canvas(modifier = Modifier.size(22.dp)) {
                drawCircle(Gold.copy(alpha = 0.25f), radius = size.minDimension / 2f)
                drawCircle(neonCyan, radius = size.minDimension / 4.6f)
                drawCircle(Color(0xFFEFFFFF), radius = size.minDimension / 9f)
            }
            Spacer(Modifier.width(9.dp))
            Column {
                Text("J A R V I S", color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
                Text("personal ai", color = textDim, fontSize = 9.sp, letterSpacing = 2.sp)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Modifier order matters: clip comes before background so the Glass fill is circular,
            // and border follows with the same CircleShape so the ring lines up. These buttons
            // have no click modifier and are visual only.
            Box(Modifier.size(42.dp).clip(CircleShape).background(Glass).border(1.dp, Edge, CircleShape), contentAlignment = Alignment.Center) {
                GlyphIcon("character", neonCyan, Modifier.size(20.dp))
            }
            Box(Modifier.size(42.dp).clip(CircleShape).background(Glass).border(1.dp, Edge, CircleShape), contentAlignment = Alignment.Center) {
                GlyphIcon("gear", neonCyan, Modifier.size(20.dp))
            }
        }
    }
}

/* ------------ shared bottom deck (chat · mic · apps) ------------ */
@Composable
internal fun Deck(accent: Color = neonCyan) {
    // minimal deck: chat + BIG mic + apps, mic ke neeche small listening bars
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The accent parameter colours only the big mic's border; the chat and apps buttons stay
        // neonCyan whatever is passed.
        Row(horizontalArrangement = Arrangement.spacedBy(26.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(42.dp).clip(CircleShape).background(Glass).border(1.dp, Edge, CircleShape), contentAlignment = Alignment.Center) {
                GlyphIcon("chat", neonCyan, Modifier.size(20.dp))
            }
            // At 84dp the mic is twice the 42dp side buttons; its radial gradient goes from a
            // lighter centre to a darker rim, and the glyph is a near-white 34dp.
            Box(
                Modifier.size(84.dp).clip(CircleShape)
                    .background(Brush.radialGradient(listOf(Color(0xFF173B52), Color(0xFF0A1830))))
                    .border(2.dp, accent, CircleShape),
                contentAlignment = Alignment.Center
            ) { GlyphIcon("mic", Color(0xFFEFFFFF), Modifier.size(34.dp)) }
            Box(Modifier.size(42.dp).clip(CircleShape).background(Glass).border(1.dp, Edge, CircleShape), contentAlignment = Alignment.Center) {
                GlyphIcon("apps", neonCyan, Modifier.size(20.dp))
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
            // Seven fixed heights produce a static level-meter shape under the mic; they do not
            // move or track any audio.
            listOf(6, 12, 18, 12, 7, 14, 9).forEach { h ->
                Box(Modifier.width(3.dp).height(h.dp).clip(RoundedCornerShape(2.dp)).background(neonCyan.copy(alpha = 0.7f)))
            }
        }
    }
}

/* ------------ hologram girl art ------------ */
@Composable
internal fun GirlArt(modifier: Modifier) {
    // ContentScale.Fit scales the image to lie wholly inside the bounds the caller gives, keeping
    // its aspect ratio, so it may leave empty bands rather than crop.
    Image(
        painter = painterResource(R.drawable.hologram_girl_mouth0_cut),
        contentDescription = "Nexa AI hologram",
        modifier = modifier,
        contentScale = ContentScale.Fit
    )
}

/* =====================================================================================
        CONCEPT 1 — "ARC"   : hologram girl top pe, curved panel niche, neeche deck
   ===================================================================================== */
@Composable
fun ConceptArc() = StarBg(Color(0xFF0B1530)) {
    // windowInsetsPadding keeps the column off the status and navigation bars, while StarBg
    // underneath still fills the whole screen.
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)) {
        TopRow()
        // hologram girl hero
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            // The surrounding weight(1f) box gets whatever height remains after TopRow, the 150dp
            // panel, the deck and the spacer, so the art shrinks on short screens rather than
            // pushing the deck off-screen.
            GirlArt(Modifier.fillMaxSize().padding(top = 4.dp))
        }
        // curved glass panel with messages
        Box(
            Modifier.fillMaxWidth().height(150.dp)
                .padding(horizontal = 14.dp)
                .clip(RoundedCornerShape(topStart = 56.dp, topEnd = 56.dp, bottomStart = 26.dp, bottomEnd = 26.dp))
                .background(Glass)
                .border(1.dp, Edge, RoundedCornerShape(topStart = 56.dp, topEnd = 56.dp, bottomStart = 26.dp, bottomEnd = 26.dp))
                .padding(top = 34.dp, start = 22.dp, end = 22.dp)
        ) {
            // The panel's outer padding applies before clip and border, which use the same
            // asymmetric shape (56dp top corners, 26dp bottom) so the outline matches the fill;
            // the padding applied after them insets this text 34dp from the curved top.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("USER", color = Gold, fontSize = 9.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.5.sp)
                Text("Status check karo.", color = textMain, fontSize = 12.sp)
                Spacer(Modifier.height(2.dp))
                Text("ASSISTANT", color = neonCyan, fontSize = 9.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.5.sp)
                Text("Sab online hai, boss. Bolo kya karein.", color = textMain, fontSize = 12.sp, lineHeight = 16.sp)
            }
        }
        // Passing neonCyan matches the Deck default, so this mic border looks as it would with no
        // argument.
        Deck(neonCyan)
        Spacer(Modifier.height(10.dp))
    }
}

/* =====================================================================================
        CONCEPT 2 — "STAGE" : girl bada reactor pe, mic center, transparent send bar
   ===================================================================================== */
@Composable
fun ConceptStage() = StarBg(Color(0xFF120A24)) {
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)) {
        TopRow()
        // bada holo glow + girl
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            // Drawn before GirlArt in the same Box, so the cyan glow (22% alpha fading to
            // transparent) forms a halo behind the figure.
            Box(Modifier.fillMaxSize().background(Brush.radialGradient(
                listOf(neonCyan.copy(alpha = 0.22f), Color.Transparent)))
            )
            GirlArt(Modifier.fillMaxSize())
        }
        // mic hero circle between art and send bar
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // This 104dp mic is the main control in this layout; a second, smaller 46dp mic also
            // appears in the bottom row.
            Box(
                Modifier.size(104.dp).clip(CircleShape)
                    .background(Brush.radialGradient(listOf(Color(0xFF2C9BC6), Color(0xFF0B4A6E))))
                    .border(2.dp, neonCyan, CircleShape),
                contentAlignment = Alignment.Center
            ) { GlyphIcon("mic", Color(0xFFEFFFFF), Modifier.size(42.dp)) }
            Spacer(Modifier.height(8.dp))
            Text("Bolo...", color = textDim, fontSize = 11.sp)
        }
        Spacer(Modifier.height(4.dp))
        // send bar
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(23.dp)).background(Glass).border(1.dp, neonCyan.copy(alpha = 0.45f), RoundedCornerShape(23.dp))
                .padding(horizontal = 16.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            GlyphIcon("chat", neonCyan, Modifier.size(16.dp))
            Spacer(Modifier.width(10.dp))
            // weight(1f) lets the placeholder text take all leftover width, pushing the send
            // button to the right end of the bar.
            Text("bolo Nexa AI, kya haal hain...", color = textDim, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Box(Modifier.size(32.dp).clip(CircleShape).background(neonCyan), contentAlignment = Alignment.Center) {
                GlyphIcon("send", Color(0xFF050E18), Modifier.size(14.dp))
            }
        }
        // SpaceAround gives the five icons equal space on both sides, so the bordered mic in the
        // middle stays centred.
        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.CenterVertically) {
            GlyphIcon("apps", neonCyan, Modifier.size(18.dp))
            GlyphIcon("chat", neonCyan, Modifier.size(18.dp))
            Box(Modifier.size(46.dp).clip(CircleShape).background(Glass).border(1.dp, neonCyan, CircleShape), contentAlignment = Alignment.Center) {
                GlyphIcon("mic", neonCyan, Modifier.size(20.dp))
            }
            GlyphIcon("bolt", Gold, Modifier.size(18.dp))
            GlyphIcon("gear", neonCyan, Modifier.size(18.dp))
        }
    }
}

/* =====================================================================================
        CONCEPT 3 — "ORBIT" : girl badge, notch conversation, reactor deck
   ===================================================================================== */
@Composable
fun ConceptOrbit() = StarBg(Color(0xFF071226)) {
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)) {
        TopRow()
        // girl badge
        Box(Modifier.fillMaxWidth().height(150.dp), contentAlignment = Alignment.Center) {
            // The badge takes 62% of the row's width inside a fixed 150dp strip, leaving this
            // layout's weight(1f) for the conversation box below.
            Box(
                Modifier.fillMaxWidth(0.62f).height(130.dp)
                    .clip(RoundedCornerShape(24.dp)).background(Glass)
                    .border(1.dp, neonCyan.copy(alpha = 0.5f), RoundedCornerShape(24.dp))
            ) {
                // fillMaxSize already spans the whole badge, so CenterStart only takes effect if
                // the image is later given a smaller size.
                GirlArt(Modifier.fillMaxSize().align(Alignment.CenterStart))
            }
        }
        // notched conversation container
        Box(
            Modifier.fillMaxWidth().weight(1f).padding(horizontal = 14.dp)
                .clip(RoundedCornerShape(36.dp)).background(Color(0x9C050C17))
                .border(1.2.dp, neonCyan.copy(alpha = 0.38f), RoundedCornerShape(36.dp))
        ) {
            Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                Text("Status check karo.", color = textMain, fontSize = 12.sp)
                Text("Sab online hai, boss.", color = textDim, fontSize = 11.sp)
            }
        }
        // reactor stage deck
        Box(Modifier.fillMaxWidth().padding(top = 10.dp), contentAlignment = Alignment.Center) {
            Canvas(modifier = Modifier.size(210.dp)) {
                // A thin outer ring at 46% of the smaller side, stroked 1dp, framing the arcs.
                drawCircle(Color(0x402F65D9), radius = size.minDimension * 0.46f, style = Stroke(1f.dp.toPx()))
                // Both arcs trace flattened ellipses; on the 210dp canvas the cyan one has a 134.4
                // × 29.4dp box from (37.8, 71.4). Angles count clockwise from 3 o'clock, so
                // 220°→360° traces the upper left part of its ellipse, and the gold arc's −40°→90°
                // runs down the right side to the bottom.
                drawArc(neonCyan, startAngle = 220f, sweepAngle = 140f, useCenter = false,
                    topLeft = Offset(size.width * 0.18f, size.height * 0.34f),
                    size = Size(size.width * 0.64f, size.height * 0.14f),
                    style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
                drawArc(Gold, startAngle = -40f, sweepAngle = 130f, useCenter = false,
                    topLeft = Offset(size.width * 0.14f, size.height * 0.36f),
                    size = Size(size.width * 0.72f, size.height * 0.12f),
                    style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
            }
            // Declared after the Canvas in a Center-aligned Box, so the 50dp mic sits over the
            // middle of the ring.
            Box(Modifier.size(50.dp).clip(CircleShape).background(Brush.radialGradient(listOf(Color(0xFF2C9BC6), Color(0xFF0B4A6E)))).border(2.dp, neonCyan, CircleShape), contentAlignment = Alignment.Center) {
                GlyphIcon("mic", Color(0xFFEFFFFF), Modifier.size(20.dp))
            }
        }
        Spacer(Modifier.height(10.dp))
    }
}

/* =====================================================================================
        CONCEPT 4 — "SPLASH" : HAL-style boot/reactor screen
   ===================================================================================== */
@Composable
fun ConceptSplash() = Box(
    modifier = Modifier.fillMaxSize().background(Color(0xFF03050B)),
    contentAlignment = Alignment.Center
) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        val cx = size.width / 2f; val cy = size.height / 2f
        // All geometry scales from R, 34% of the smaller side; on a 400dp-wide portrait screen R
        // is 136dp, so the outer rings fall at 170dp and about 143dp.
        val R = size.minDimension * 0.34f
        // outer calm ring
        drawCircle(neonCyan.copy(alpha = 0.14f), radius = R * 1.25f, center = Offset(cx, cy), style = Stroke(1.dp.toPx()))
        drawCircle(neonCyan.copy(alpha = 0.30f), radius = R * 1.05f, center = Offset(cx, cy), style = Stroke(1.5.dp.toPx()))
        // progress arc — cyan most + short gold
        drawArc(neonCyan, startAngle = -90f, sweepAngle = 145f, useCenter = false,
            topLeft = Offset(cx - R, cy - R), size = Size(R * 2, R * 2),
            style = Stroke(6.dp.toPx(), cap = StrokeCap.Round))
        drawArc(Gold.copy(alpha = 0.7f), startAngle = 55f, sweepAngle = 30f, useCenter = false,
            topLeft = Offset(cx - R, cy - R), size = Size(R * 2, R * 2),
            style = Stroke(6.dp.toPx(), cap = StrokeCap.Round))
        // the "eye"
        drawCircle(Brush.radialGradient(listOf(Color(0xFFBFEBFF), neonCyan.copy(alpha = 0.65f), Color.Transparent), center = Offset(cx, cy), radius = R * 0.62f), radius = R * 0.62f, center = Offset(cx, cy))
        drawCircle(Color(0xFFEFFFFF), radius = R * 0.16f, center = Offset(cx, cy))
        // Drawn last, so this 3dp ring at 0.30R is painted over both the glow and the white 0.16R
        // core.
        drawCircle(neonCyan.copy(alpha = 0.9f), radius = R * 0.30f, center = Offset(cx, cy), style = Stroke(3.dp.toPx()))
    }
    // The offset is a fixed 210dp, not tied to R, so the title's centre sits 210dp below screen
    // centre; on narrow screens the rings shrink while the title keeps its place.
    Column(Modifier.align(Alignment.Center).offset(y = 210.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("J A R V I S", color = textMain, fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = 8.sp)
        Spacer(Modifier.height(8.dp))
        Text("systems boot ho rahe hain...", color = textDim, fontSize = 12.sp, letterSpacing = 1.sp)
    }
}
