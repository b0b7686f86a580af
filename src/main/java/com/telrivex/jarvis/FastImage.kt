package com.telrivex.jarvis

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One-time, off-main decode of the JARVIS screen images, cached as
 * ImageBitmap, so the bitmap decode neither runs on the main thread nor
 * repeats.
 */
object FastImage {

    /**
     * Keyed by resource id; entries are never evicted, so each decoded image stays in memory for
     * the life of the process.
     */
    private val cache = ConcurrentHashMap<Int, ImageBitmap>()

    /** Non-blocking: the bitmap if already decoded, else null. */
    fun cached(res: Int): ImageBitmap? = cache[res]

    /** Decode (on the Default dispatcher the first time) and cache; returns the bitmap. */
    suspend fun load(ctx: Context, res: Int): ImageBitmap =
        withContext(Dispatchers.Default) {
            // Kotlin's getOrPut on a ConcurrentMap can run the decode twice under concurrent first
            // calls, but only the first stored bitmap is kept and returned.
            cache.getOrPut(res) {
                BitmapFactory.decodeResource(ctx.resources, res).asImageBitmap()
            }
        }
}
