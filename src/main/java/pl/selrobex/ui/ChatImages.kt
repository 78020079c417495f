package pl.selrobex.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.selrobex.JestemApp

/**
 * Small in-memory LRU of decoded chat images, so an already loaded image is shown
 * instantly instead of after another download.
 */
object ChatImages {
    /**
     * Without a sizeOf override the limit counts entries, so up to 24 bitmaps of any size.
     */
    private val cache = LruCache<String, Bitmap>(24)

    fun cached(mediaId: String): Bitmap? = cache.get(mediaId)

    suspend fun load(app: JestemApp, mediaId: String): Bitmap? {
        cache.get(mediaId)?.let { return it }
        // Failed downloads or decodes return null and cache nothing, so a later call retries.
        val bytes = runCatching { app.api.mediaBytes(mediaId) }.getOrNull() ?: return null
        val bmp = withContext(Dispatchers.Default) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } ?: return null
        cache.put(mediaId, bmp)
        return bmp
    }
}
