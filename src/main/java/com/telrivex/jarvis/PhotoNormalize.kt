package com.telrivex.jarvis

/**
 * Pure (Android-free) planner for "normalize" photo mode. Computes the rotation
 * and centre-crop so every output has a consistent orientation + aspect ratio.
 */
object PhotoNormalize {
    data class Plan(
        val outW: Int,
        val outH: Int,
        val cropX: Int,
        val cropY: Int,
        val cropW: Int,
        val cropH: Int,
        val rotateDeg: Int,
    )

    fun plan(srcW: Int, srcH: Int, exifOrientation: Int, ratioNum: Int, ratioDen: Int): Plan {
        // EXIF orientation values: 6 = rotate 90, 3 = rotate 180, 8 = rotate 270; 7 and 5 are
        // the 90 and 270 turns of a mirrored image (the mirror itself is kept).
        val rotateDeg = when (exifOrientation) {
            6, 7 -> 90
            3 -> 180
            8, 5 -> 270
            else -> 0
        }
        /**
         * Orientations 5 to 8 swap width and height, so the crop below is measured in the rotated
         * frame.
         */
        val sideways = exifOrientation in 5..8
        val w = if (sideways) srcH else srcW
        val h = if (sideways) srcW else srcH
        val target = ratioNum.toFloat() / ratioDen
        /**
         * A wider source keeps full height and a narrower one keeps full width, e.g. 3000x4000 at
         * 9:16 gives 2250x4000 with cropX 375.
         */
        val crop: Pair<Int, Int> = if (w.toFloat() / h.toFloat() > target) {
            (h * target).toInt().coerceAtLeast(1) to h
        } else {
            w to (w / target).toInt().coerceAtLeast(1)
        }
        val (cw, ch) = crop
        return Plan(
            outW = cw, outH = ch,
            cropX = (w - cw) / 2, cropY = (h - ch) / 2,
            cropW = cw, cropH = ch,
            rotateDeg = rotateDeg,
        )
    }

    /** Parse "9:16" → (9,16). Unknown → 9:16. */
    fun ratioFor(aspect: String): Pair<Int, Int> = when (aspect) {
        "4:3" -> 4 to 3
        "16:9" -> 16 to 9
        else -> 9 to 16
    }
}
