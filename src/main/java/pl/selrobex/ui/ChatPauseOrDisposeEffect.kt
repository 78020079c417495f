package pl.selrobex.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import pl.selrobex.JestemApp
import pl.selrobex.data.ChatRef

/**
 * Runs when the chat screen pauses or leaves composition: the chat is no
 * longer the open one and is marked as seen.
 */
class ChatPauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope,
    private val app: JestemApp,
    private val chat: ChatRef,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Runs on every pause as well as on dispose, so backgrounding the app also clears the open
        // chat and marks it seen.
        app.openChatKey = null
        app.markSeen(chat.key)
    }
}
