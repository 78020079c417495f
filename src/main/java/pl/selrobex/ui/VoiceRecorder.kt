/*
 * Records microphone audio into cache files, one recording at a time. A non-null recorder means a
 * recording is in progress. start() creates the file and the recorder, and stop() or cancel() must
 * follow it. The info listener sets maxReached when the duration limit fires, and stop() reads it.
 */
package pl.selrobex.ui

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/** Nagrywanie notatki głosowej do pliku M4A (AAC, mono, 300 s max). Minimalna długość 0,8 s. */
class VoiceRecorder(private val ctx: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L
    @Volatile private var maxReached = false
    val isRecording get() = recorder != null

    @Suppress("DEPRECATION")
    fun start(): Boolean {
        if (recorder != null) return false
        val dir = File(ctx.cacheDir, "voice").apply { mkdirs() }
        val f = File(dir, "voice-${System.currentTimeMillis()}.m4a")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else MediaRecorder()
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioChannels(1)
            r.setAudioSamplingRate(44100)
            r.setAudioEncodingBitRate(48000)
            r.setMaxDuration(MAX_VOICE_MS.toInt())
            r.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) maxReached = true
            }
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
            maxReached = false
            recorder = r; file = f; startedAt = SystemClock.elapsedRealtime()
            true
        } catch (_: Exception) {
            r.release()
            f.delete(); false
        }
    }

    /** @return (plik, czasMs) lub null gdy krótkie/nieudane. */
    fun stop(): Pair<File, Long>? {
        val r = recorder ?: return null
        val f = file
        recorder = null; file = null
        // Clamped so that a stop arriving after the limit reports at most MAX_VOICE_MS.
        val ms = (SystemClock.elapsedRealtime() - startedAt).coerceAtMost(MAX_VOICE_MS)
        val stopped = try {
            if (!maxReached) r.stop() // po osiągnięciu limitu czasu stop() jest pomijane
            true
        } catch (_: RuntimeException) {
            false
        } finally { r.release() }
        // Returns the file only if stopping succeeded and the recording lasted at least
        // MIN_VOICE_MS; otherwise the file is deleted.
        if (stopped && f != null && ms >= MIN_VOICE_MS) return Pair(f, ms)
        f?.delete()
        return null
    }

    /**
     * Short or failed recordings are already deleted inside stop(), so only a kept file needs
     * deleting here.
     */
    fun cancel() { stop()?.first?.delete() }
}
