package com.telrivex.jarvis

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * Selected photo/video ko prepare karta hai: send karne layak bytes + local preview thumbnail.
 * Photo -> ~1600px, JPEG q85 me shrink; video -> type/size check ke baad raw bytes.
 */
object AttachPrep {
    private const val MAX_SIDE = 1600
    private const val FALLBACK = "Yeh file type abhi samajh nahi aata. Photo ya mp4 video chuno."

    // Photo: EXIF-rotation sahi karke lambi side ~MAX_SIDE tak shrink.
    fun photo(ctx: Context, uri: Uri): Pair<Prepared?, String?> { return try {
        // The whole file is read into memory once because the same bytes are decoded for bounds,
        // decoded again for pixels, and parsed for EXIF.
        val all = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: return null to FALLBACK
        val b = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(all, 0, all.size, b)
        if (b.outWidth <= 0) return null to FALLBACK
        // pehle decode-time downsample (jaldi: decode full size avoid), fir exact resize
        var sample = 1
        // A power-of-two sample keeps the decoded long side at most 3200px; for example, 6000px
        // gives sample 2 and a 3000px decode.
        while (max(b.outWidth, b.outHeight) / sample > MAX_SIDE * 2) sample *= 2
        val opt = BitmapFactory.Options().apply { inSampleSize = sample }
        var bmp = BitmapFactory.decodeByteArray(all, 0, all.size, opt) ?: return null to FALLBACK
        // EXIF rotation jodo
        val rot = ExifInterface(ByteArrayInputStream(all))
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        val deg = when (rot) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        // Never upscales; the 3000px decode gets scale 1600/3000, about 0.53.
        val scale = minOf(1f, MAX_SIDE.toFloat() / max(bmp.width, bmp.height))
        if (deg != 0f || scale < 1f) {
            val m = Matrix().apply { postScale(scale, scale); postRotate(deg) }
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        }
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
        // The thumbnail is 108px wide, with height kept to aspect and at least 1; 1600x1200 gives
        // 108x81. It is taken after rotation, so it matches the sent JPEG.
        val thumb = Bitmap.createScaledBitmap(
            bmp, 108, (108f * bmp.height / bmp.width).toInt().coerceAtLeast(1), true
        )
        Prepared(AttachMedia(AttachMedia.Kind.PHOTO, "image/jpeg", out.toByteArray()), thumb) to null
    } catch (e: Exception) {
        null to FALLBACK
    } }

    // Video: pehle type gate, phir bytes (cap pe stop), size check, pehla frame thumbnail.
    fun video(ctx: Context, uri: Uri): Pair<Prepared?, String?> { return try {
        val cr = ctx.contentResolver
        val mime = cr.getType(uri)
        // Size 1 lets this first call reject on type before any bytes are read.
        val bad = AttachMedia.validate(mime, 1, AttachMedia.Kind.VIDEO)
        if (bad != null) return null to bad
        // bytes ko incremental read with a bound, taaki galti se bada video memory na bhare
        val buf = ByteArrayOutputStream()
        cr.openInputStream(uri)?.use { input ->
            val chunk = ByteArray(64 * 1024)
            // Reading stops once the buffer passes 13,000,000 bytes, overshooting by at most one
            // 64 KiB chunk; the second validate then checks the real size.
            while (buf.size() <= AttachMedia.MAX_VIDEO_BYTES) {
                val n = input.read(chunk)
                if (n < 0) break
                buf.write(chunk, 0, n)
            }
        } ?: return null to FALLBACK
        val rawBytes = buf.toByteArray()
        val recheck = AttachMedia.validate(mime, rawBytes.size, AttachMedia.Kind.VIDEO)
        if (recheck != null) return null to recheck
        // A failed frame grab only leaves the thumbnail null; the video is still returned.
        val thumb = try {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(ctx, uri)
                mmr.getFrameAtTime(0)?.let {
                    Bitmap.createScaledBitmap(it, 108, (108f * it.height / it.width).toInt().coerceAtLeast(1), true)
                }
            } finally { mmr.release() }
        } catch (_: Throwable) { null }
        Prepared(AttachMedia(AttachMedia.Kind.VIDEO, mime!!, rawBytes), thumb) to null
    } catch (e: Exception) {
        null to FALLBACK
    } }
}
