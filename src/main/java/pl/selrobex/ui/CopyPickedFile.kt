package pl.selrobex.ui

import android.net.Uri

import java.io.File

/** Copies [uri] (e.g. a gallery pick) into the app cache dir, returning the file or null. */
internal fun copyPickedFile(model: ChatViewModel, uri: Uri): File? {
    // Any exception thrown while sizing or copying yields null instead.
    return runCatching {
        val size = model.app.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
        if (size > MAX_VIDEO_BYTES) return@runCatching null
        // A millisecond timestamp in the name keeps successive picks apart.
        val out = File(model.app.cacheDir, "videos/picked-${System.currentTimeMillis()}.mp4")
        out.parentFile?.mkdirs()
        model.app.contentResolver.openInputStream(uri)?.use { input ->
            out.outputStream().use { output -> input.copyTo(output) }
        }
        out
    }.getOrNull()
}
