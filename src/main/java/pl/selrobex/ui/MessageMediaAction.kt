/*
 * Handles a tap on a message's media according to its type, either toggling the voice player or
 * writing the media id into one of two shared states.
 */
package pl.selrobex.ui

import androidx.compose.runtime.MutableState

import pl.selrobex.data.Message

class MessageMediaAction(
    private val m: Message,
    private val mediaUrl: String?,
    private val voicePlayer: VoicePlayer,
    private val viewedImage: MutableState<String?>,
    private val playingMediaId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A voice message needs a resolved URL to toggle playback; without one it falls to the
        // else branch and sets playingMediaId. Image messages set viewedImage instead.
        when {
            m.type == "voice" && mediaUrl != null -> voicePlayer.toggle(mediaUrl)
            m.type == "image" -> viewedImage.value = m.mediaId
            else -> playingMediaId.value = m.mediaId
        }
    }
}
