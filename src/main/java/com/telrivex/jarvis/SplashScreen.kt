/*
 * Shows a full-screen splash with three soft glow circles, the launcher icon and title, and a gold
 * progress bar with a label. One `progress` state drives both the bar and the label. With no
 * initial value, a frame-clock loop moves it from 0 to 1, waits 350 ms and then calls onDone. With
 * an initial value the screen stays still and never calls onDone itself.
 */
package com.telrivex.jarvis

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Fill colour for the filled part of the progress bar.
 */
private val SplashGold = Color(0xFFFFC25C)

// ek hi smooth 2.6s ka animation; initialProgress diya ho to animation nahi chalta
@Composable
fun SplashScreen(onDone: () -> Unit, initialProgress: Float? = null) {
    // remember keeps progress across the recompositions that each frame's update triggers. A null
    // initialProgress starts the bar at 0.
    var progress by remember { mutableStateOf(initialProgress ?: 0f) }

    if (initialProgress == null) {
        // The Unit key starts the loop once per entry into composition, so progress changes don't
        // restart it. If initialProgress later becomes non-null, this effect leaves composition
        // and its loop is cancelled.
        LaunchedEffect(Unit) {
            val total = 2600f
            // Elapsed time is measured on the frame clock from the first frame. Each
            // withFrameMillis suspends until the next frame, so progress updates once per frame.
            val start = withFrameMillis { it }
            while (true) {
                // Example: 1300 ms after start, t = 1300 / 2600 = 0.5, so the bar is half full and
                // the label reads "50%".
                val t = (withFrameMillis { it } - start) / total
                if (t >= 1f) {
                    progress = 1f
                    // The full bar stays visible for 350 ms before onDone. The break ends the loop
                    // so onDone runs only once.
                    delay(350)
                    onDone()
                    break
                } else {
                    progress = t
                }
            }
        }
    }

    // Keeps the bar width fraction and the percent inside 0..1, even when initialProgress is out
    // of range.
    val clamped = clamp01(progress)
    // Uses raw progress, so from 0.97 (about 2522 ms into the animation) the label shows "ready"
    // instead of a percent.
    val ready = progress >= 0.97f

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF06061C)),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // The glows are centred horizontally at 18%, 45% and 78% of the height, with radii
            // scaled to the width.
            glow(w, neonCyan, h * 0.18f, w * 0.75f)
            glow(w, Color(0xFF7C4DFF), h * 0.45f, w * 0.95f)
            glow(w, Color(0xFFFF4DA6), h * 0.78f, w * 0.7f)
        }
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painterResource(id = R.mipmap.ic_launcher),
                contentDescription = null,
                modifier = Modifier
                    .size(150.dp)
                    .clip(RoundedCornerShape(34.dp))
            )
            Spacer(Modifier.height(28.dp))
            Text("Adix AI 2.0", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("Ek hi jagah, sab kuch", color = Color(0xFFAAB4D2), fontSize = 14.sp)
        }
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(start = 48.dp, end = 48.dp, bottom = 90.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFF282846))
            ) {
                // Fills the clamped fraction of the track; for example, 0.25 covers a quarter of
                // its width.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(clamped)
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(SplashGold)
                )
            }
            Spacer(Modifier.height(12.dp))
            // toInt truncates, so 0.509 shows "50%".
            Text(
                text = if (ready) "ready" else "${(clamped * 100).toInt()}%",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

private fun clamp01(x: Float) = x.coerceIn(0f, 1f)

/**
 * Draws a circle whose radial gradient fades from the colour at 30% alpha in the centre to
 * transparent at the same radius, so the fade ends exactly at the circle's edge.
 */
private fun DrawScope.glow(width: Float, color: Color, y: Float, radius: Float) {
    drawCircle(
        brush = Brush.radialGradient(listOf(color.copy(alpha = 0.3f), Color.Transparent), center = Offset(width / 2, y), radius = radius),
        radius = radius,
        center = Offset(width / 2, y)
    )
}

private fun easeOut(x: Float): Float = 1f - (1f - x) * (1f - x) * (1f - x)
