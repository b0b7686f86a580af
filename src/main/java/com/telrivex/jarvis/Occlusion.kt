package com.telrivex.jarvis

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Occlusion masks: a small raster built from a drawable's alpha channel,
 * filled with one dark colour where the source is opaque.
 */
object Occlusion {
    /** The mask's raster width. */
    private const val OCC_W = 160

    /** Returns null when the resource can't be decoded or anything fails. */
    fun maskFor(ctx: Context, resId: Int, threshold: Int = 24, closeHead: Boolean = false): ImageBitmap? =
        try {
            // Decoding at the resource's own pixel size prevents density scaling from changing the
            // source before it is resized.
            val options = BitmapFactory.Options().apply { inScaled = false }
            val full = BitmapFactory.decodeResource(ctx.resources, resId, options) ?: return null
            // Keeps the aspect ratio: a 400x800 source becomes 160x320. The floor of 1 keeps very
            // wide images from producing an empty raster.
            val h = (full.height * (OCC_W / full.width.toFloat())).toInt().coerceAtLeast(1)

            // Alpha above the threshold becomes the opaque fill colour, the rest transparent.
            val px = IntArray(OCC_W * h)
            Bitmap.createScaledBitmap(full, OCC_W, h, true).getPixels(px, 0, OCC_W, 0, 0, OCC_W, h)
            val opaque = Color.parseColor("#05070F")
            // The alpha is 0..255 and the test is strict, so alpha equal to the threshold counts
            // as transparent.
            for (i in px.indices) px[i] = if (px[i] ushr 24 > threshold) opaque else 0

            // Runs on the two-value mask before blurring, so the neighbour tests see only 0 or the
            // fill colour.
            if (closeHead) bridgeHeadByPerception(px, h, opaque)

            // Edge smoothing with a 2px box blur.
            boxBlur(px, h, 2, opaque)
            Bitmap.createBitmap(OCC_W, h, Bitmap.Config.ARGB_8888).also {
                it.setPixels(px, 0, OCC_W, 0, 0, OCC_W, h)
            }.asImageBitmap()
        } catch (e: Exception) {
            null
        }

    /**
     * Closes holes in the top 52% of the mask: a transparent pixel becomes
     * opaque when at least half of the in-bounds pixels within a radius of 6
     * are opaque.
     */
    private fun bridgeHeadByPerception(px: IntArray, h: Int, opaque: Int) {
        // Reads come from the copy, so pixels filled in this pass don't spread further fills.
        val src = px.copyOf()
        for (y in 0 until (h * 0.52).toInt()) for (x in 0 until OCC_W) {
            if (src[y * OCC_W + x] != 0) continue
            var solid = 0
            var n = 0
            for (dy in -6..6) for (dx in -6..6) {
                if (dx * dx + dy * dy > 36) continue
                val ax = x + dx
                val ay = y + dy
                // Near the border only in-bounds pixels count, so the half rule uses a smaller n
                // there.
                if (ax !in 0 until OCC_W || ay !in 0 until h) continue
                n++
                if (src[ay * OCC_W + ax] != 0) solid++
            }
            if (n > 0 && solid * 2 >= n) px[y * OCC_W + x] = opaque
        }
    }

    /** Box blur of radius [r]: the alpha becomes the share of opaque neighbours. */
    private fun boxBlur(px: IntArray, h: Int, r: Int, fill: Int) {
        // Reads come from the unblurred copy, so each output depends only on the original mask.
        val src = px.copyOf()
        for (y in 0 until h) for (x in 0 until OCC_W) {
            var aSum = 0
            var n = 0
            for (dy in -r..r) for (dx in -r..r) {
                val ax = x + dx
                val ay = y + dy
                if (ax !in 0 until OCC_W || ay !in 0 until h) continue
                n++
                if (src[ay * OCC_W + ax] != 0) aSum++
            }
            // With r = 2 the window is 25 pixels: 10 opaque gives alpha 10*255/25 = 102. Corner
            // windows hold only 9 pixels.
            if (aSum == 0) px[y * OCC_W + x] = 0
            else px[y * OCC_W + x] =
                (aSum * 255 / n).coerceIn(0, 255) shl 24 or (fill and 0x00FFFFFF)
        }
    }

}
