package pl.selrobex.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.selrobex.JestemApp

/** 45 MB size cap for picked videos. */
internal const val MAX_VIDEO_BYTES = 45L * 1024 * 1024

/** Longer side of a sent photo, in pixels. */
private const val MAX_PHOTO_PX = 1600

/**
 * Reads the photo at [uri] (the camera file or a gallery pick), scales it so its longer side is at
 * most MAX_PHOTO_PX and writes it as JPEG to cache/photos; null when it cannot be read.
 */
suspend fun prepareChatPhoto(app: JestemApp, uri: Uri): File? = withContext(Dispatchers.IO) {
    runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        app.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Power-of-two subsampling first, so a 12 MP photo is never decoded at full size.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_PHOTO_PX) sample *= 2
        val decoded = app.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return@runCatching null
        val scale = MAX_PHOTO_PX.toFloat() / maxOf(decoded.width, decoded.height)
        val bitmap = if (scale >= 1f) decoded else Bitmap.createScaledBitmap(
            decoded, (decoded.width * scale).roundToInt(), (decoded.height * scale).roundToInt(), true
        )
        val out = File(app.cacheDir, "photos/send-${System.currentTimeMillis()}.jpg")
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        out
    }.getOrNull()
}
