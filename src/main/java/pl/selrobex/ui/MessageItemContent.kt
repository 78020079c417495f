/*
 * Composes the message bubble for the item at index i. It decides whether the current session user
 * sent the message and whether this message's media URL is the one the voice player is playing.
 * The tap and place callbacks are action objects held with remember, so they are reused across
 * recompositions until the listed inputs change.
 */
package pl.selrobex.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import pl.selrobex.JestemApp
import pl.selrobex.data.Message

class MessageItemContent(
    private val items: List<Message>,
    private val app: JestemApp,
    private val voicePlayer: VoicePlayer,
    private val ctx: Context,
    private val viewedImage: MutableState<String?>,
    private val playingMediaId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val m = items[i]
        // When mediaId is null, mediaUrl stays null, which forces playingThis to false below.
        val mediaUrl = m.mediaId?.let(app.api::mediaUrl)
        val mine = m.senderId == app.session.userId
        val playingThis = mediaUrl != null && voicePlayer.playingUrl == mediaUrl
        MessageBubble(
            m = m,
            mine = mine,
            playing = playingThis,
            onPlay = remember(m, mediaUrl, voicePlayer) {
                MessageMediaAction(m, mediaUrl, voicePlayer, viewedImage, playingMediaId)
            },
            onShowPlace = remember(m, ctx) { MessageLocationAction(m, ctx) },
        )
    }
}
