package pl.selrobex.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Dispose callback in [ChatScreen]: cancels any voice recording in progress
 * and releases the voice player.
 */
class VoiceDisposableEffect(
    private val voiceRecorder: VoiceRecorder,
    private val voicePlayer: VoicePlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs once when the effect leaves composition or its keys change, and both steps always
        // run.
        voiceRecorder.cancel()
        voicePlayer.release()
    }
}
