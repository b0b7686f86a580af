/*
 * Builds a full-screen concept layout as a composable lambda with a BoxScope receiver. A column
 * stacks TopRow, a flexible middle area and a bottom panel. In the middle area a Canvas paints a
 * glowing elliptical orbit backdrop and GirlArt is drawn over it. The bottom panel holds a rounded
 * greeting bubble and Deck.
 */
package com.telrivex.jarvis

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

internal val ConceptSetStarBg: @Composable BoxScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopRow()
        // weight(1f) gives this area whatever height remains after TopRow and the bottom panel are
        // measured.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center
        ) {
            // aspectRatio(0.9f) makes the canvas taller than it is wide. A 360px width gives a
            // 400px height, so cx=180, cy=200.
            Canvas(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .aspectRatio(0.9f)
                    .align(Alignment.Center)
                    .offset(y = (-10).dp)
            ) {
                val cx = size.width / 2
                val cy = size.height / 2
                // With cx=180, r is 183.6. The glow spills just past the left and right edges but
                // stays inside the 200px half-height.
                val r = cx * 1.02f
                // c is captured here because the marker loop below declares its own center, which
                // shadows DrawScope.center.
                val c = center
                drawCircle(Brush.radialGradient(listOf(NeonCyan.copy(alpha = 0.20f), Color.Transparent), center = c, radius = r), r, c)
                // Orbit rings: each pair is (vertical radius factor, stroke width in dp), fading outward
                listOf(0.50f to 3.2f, 0.58f to 2.4f, 0.66f to 1.7f, 0.74f to 1.2f).forEachIndexed { i, (orb, strokeW) ->
                    val a = 0.90f - i * 0.18f
                    // Every ring shares a fixed width of 1.84*cx, and only the height scales by
                    // orb. For ring 0 that is 331.2 by 200 px.
                    val tl = Offset(c.x - cx * 0.92f, c.y - cy * orb)
                    val sz = Size(cx * 1.84f, cy * orb * 2)
                    // This is a faint wide glow stroke, 3.4 times the ring's width. The sharper
                    // gradient ring is drawn over it using the same bounds.
                    drawOval(color = NeonCyan.copy(alpha = 0.20f * a), topLeft = tl, size = sz, style = Stroke(width = (3.4f * strokeW).dp.toPx()))
                    drawOval(
                        brush = Brush.sweepGradient(listOf(Color.Transparent, NeonCyan.copy(alpha = a), Gold.copy(alpha = a * 0.95f), Color.Transparent), center = c),
                        topLeft = tl, size = sz, style = Stroke(width = strokeW.dp.toPx())
                    )
                }
                // The three markers sit on an ellipse of 0.88*cx by 0.54*cy, at 20, 140 and 250
                // degrees.
                listOf(20, 140, 250).forEach { deg ->
                    val rad = Math.toRadians(deg.toDouble())
                    val center = Offset(
                        c.x + (cx * 0.88f * cos(rad)).toFloat(),
                        c.y + (cy * 0.54f * sin(rad)).toFloat()
                    )
                    // Each arc uses the marker's ellipse as its bounds. It starts 46 degrees
                    // before the marker and sweeps 36, so it ends 10 degrees short of the marker.
                    drawArc(
                        color = NeonCyan.copy(alpha = 0.35f), startAngle = deg - 46f, sweepAngle = 36f,
                        useCenter = false, topLeft = Offset(c.x - cx * 0.88f, c.y - cy * 0.54f),
                        size = Size(cx * 1.76f, cy * 1.08f), style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
                    )
                    // The glow radius 17f and the core radius 4.5f are raw pixels, unlike the
                    // strokes, which are converted from dp.
                    drawCircle(Brush.radialGradient(listOf(Color(0xFFEFFDFF), Gold.copy(alpha = 0.8f), Color.Transparent), center = center, radius = 17f), 17f, center)
                    drawCircle(Color(0xFFEFFDFF), 4.5f, center)
                }
                // Gold dots sit on a wider ellipse, 0.92*cx by 0.74*cy, and are placed between the
                // marker angles.
                listOf(80, 200, 320).forEach { deg ->
                    val rad = Math.toRadians(deg.toDouble())
                    drawCircle(
                        Gold.copy(alpha = 0.85f), 3f,
                        Offset(c.x + (cx * 0.92f * cos(rad)).toFloat(), c.y + (cy * 0.74f * sin(rad)).toFloat())
                    )
                }
            }
            // Declared after the Canvas, so GirlArt is painted over the backdrop, anchored to the
            // bottom centre.
            GirlArt(Modifier
                .fillMaxWidth(0.70f)
                .fillMaxHeight(0.90f)
                .align(Alignment.BottomCenter))
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The outer padding insets the bubble from the screen edges. The padding after
            // background insets the text inside the bubble.
            Box(
                modifier = Modifier
                    .padding(horizontal = 22.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xF2FFFFFF))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = "Namaste sir! Main taiyaar hoon - bolo kya karna hai.",
                    color = Color(0xFF1B2334), fontSize = 13.5f.sp
                )
            }
            Spacer(Modifier.height(14.dp))
            Deck()
        }
    }
}
