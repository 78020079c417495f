package pl.selrobex.ui

import pl.selrobex.data.ChatRef

/**
 * Opens a fixed ref when invoked, so remember can hold it as the click handler.
 */
internal class OpenChatAction(
    private val onOpen: (ChatRef) -> Unit,
    private val ref: ChatRef,
) : () -> Unit {
    override fun invoke() {
        onOpen(ref)
    }
}
