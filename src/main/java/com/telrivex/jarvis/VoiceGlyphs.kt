package com.telrivex.jarvis

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.sin

/** Live mic wave: a row of bars whose height follows [level] (0..1), taller in the middle. */
@Composable
fun VoiceWave(level: Float, modifier: Modifier) {
    val lvl = level.coerceIn(0f, 1f)
    Canvas(modifier) {
        val bars = 24
        val gap = size.width / bars
        val mid = size.height / 2
        for (i in 0 until bars) {
            // A quiet mic still shows a thin line; the envelope peaks at the centre bar.
            val shape = sin(Math.PI * (i + 0.5) / bars).toFloat()
            val h = (0.08f + 0.92f * lvl * shape) * size.height
            drawLine(neonCyan, Offset(gap * (i + 0.5f), mid - h / 2), Offset(gap * (i + 0.5f), mid + h / 2), strokeWidth = gap * 0.45f)
        }
    }
}

/** Drawn microphone: capsule head, holder arc and stand, in [color]. */
@Composable
fun MicGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.size(20.dp).semantics { contentDescription = "Mic" }) {
        val w = size.width; val h = size.height
        val st = Stroke(width = w * 0.09f)
        drawRoundRect(color, topLeft = Offset(w * 0.34f, h * 0.05f), size = Size(w * 0.32f, h * 0.52f), cornerRadius = CornerRadius(w * 0.16f))
        drawArc(color, startAngle = 0f, sweepAngle = 180f, useCenter = false,
            topLeft = Offset(w * 0.2f, h * 0.22f), size = Size(w * 0.6f, h * 0.52f), style = st)
        drawLine(color, Offset(w * 0.5f, h * 0.74f), Offset(w * 0.5f, h * 0.92f), strokeWidth = w * 0.09f)
        drawLine(color, Offset(w * 0.32f, h * 0.93f), Offset(w * 0.68f, h * 0.93f), strokeWidth = w * 0.09f)
    }
}
