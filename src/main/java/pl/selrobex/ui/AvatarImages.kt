package pl.selrobex.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.selrobex.JestemApp

/**
 * In-memory cache of decoded avatars, keyed by `userId:version` so a changed photo (new
 * version) is a different key and bypasses a stale cache entry.
 */
object AvatarImages {
    /**
     * The default entry size is 1, so this holds at most 64 bitmaps whatever their pixel size.
     */
    private val cache = LruCache<String, Bitmap>(64)
    // userId -> the most recently decoded avatar key, so a view can show the last avatar it has
    // actually seen without waiting for a new download.
    private val latest = HashMap<String, String>()

    /**
     * For example, user "u1" at version 3 gives "u1:3".
     */
    private fun key(userId: String, version: Long) = "$userId:$version"

    /** Synchronous cache probe — the bitmap if we've loaded this exact (user, version), else null. */
    fun cached(userId: String, version: Long?): Bitmap? =
        version?.let { cache[key(userId, it)] }

    /**
     * The most recently decoded avatar for [userId] that is still in the cache, whatever its
     * version; null if there is none.
     */
    fun newest(userId: String): Bitmap? = synchronized(latest) { latest[userId] }?.let { cache[it] }

    /**
     * Get the avatar bitmap — cached, else fetched from the server and decoded, off the main thread.
     * The decoded bitmap is cached under `version`.
     * Returns null on any failure or when there are no bytes — the caller falls back to the letter.
     */
    suspend fun load(app: JestemApp, userId: String, version: Long): Bitmap? {
        cached(userId, version)?.let { return it }
        val bytes = runCatching { app.api.avatarBytes(userId) }.getOrNull() ?: return null
        val bitmap = withContext(Dispatchers.Default) {
            // Undecodable bytes give null here, nothing is cached, and a later call fetches again.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } ?: return null
        cache.put(key(userId, version), bitmap)
        // Recorded only after a successful decode and put, so newest() never points at a failed
        // load. The key can outlive its evicted bitmap, in which case newest() returns null.
        synchronized(latest) { latest[userId] = key(userId, version) }
        return bitmap
    }
}
