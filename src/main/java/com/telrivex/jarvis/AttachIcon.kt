/*
 * Draws a 26dp line-art attachment icon on a Canvas, choosing one of three shapes by matching kind
 * against "Photo" and "Video"; any other string gets the camera shape. Every coordinate is a
 * fraction of width or height, so the drawing follows the canvas size.
 */
package com.telrivex.jarvis

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// neon-line attach icon: `kind` = "Photo" | "Video" | baaki sab camera
@Composable
fun AttachIcon(kind: String) {
    Canvas(Modifier.size(26.dp)) {
        val w = size.width
        val h = size.height
        // Stroke is 2.2 * density / 2, so at density 3 it is 3.3px, that is 1.1dp.
        val sw = 2.2f * density / 2f
        val st = Stroke(width = sw)
        if (kind == "Photo") {
            drawRoundRect(color = neonCyan, topLeft = Offset(w * 0.08f, h * 0.15f), size = Size(w * 0.84f, h * 0.7f), cornerRadius = CornerRadius(4f), style = st)
            // No style is passed, so this dot is filled, unlike the stroked frame.
            drawCircle(color = neonCyan, radius = w * 0.08f, center = Offset(w * 0.32f, h * 0.36f))
            val p = Path()
            p.moveTo(w * 0.12f, h * 0.8f)
            p.lineTo(w * 0.40f, h * 0.5f)
            p.lineTo(w * 0.58f, h * 0.68f)
            p.lineTo(w * 0.72f, h * 0.55f)
            p.lineTo(w * 0.88f, h * 0.8f)
            drawPath(p, color = neonCyan, style = st)
        } else {
            if (kind == "Video") {
                drawRoundRect(color = neonCyan, topLeft = Offset(w * 0.05f, h * 0.25f), size = Size(w * 0.62f, h * 0.5f), cornerRadius = CornerRadius(4f), style = st)
                val t = Path()
                t.moveTo(w * 0.72f, h * 0.5f)
                t.lineTo(w * 0.95f, h * 0.3f)
                t.lineTo(w * 0.95f, h * 0.7f)
                // Closing joins back to the tip so the unstyled triangle is filled solid.
                t.close()
                drawPath(t, color = neonCyan)
            } else {
                drawRoundRect(color = neonCyan, topLeft = Offset(w * 0.05f, h * 0.28f), size = Size(w * 0.9f, h * 0.56f), cornerRadius = CornerRadius(5f), style = st)
                // The filled bar ends at 0.26h, just above the body, which starts at 0.28h.
                drawRect(color = neonCyan, topLeft = Offset(w * 0.32f, h * 0.16f), size = Size(w * 0.36f, h * 0.1f))
                drawCircle(color = neonCyan, radius = w * 0.17f, center = Offset(w * 0.5f, h * 0.56f), style = st)
            }
        }
    }
}
