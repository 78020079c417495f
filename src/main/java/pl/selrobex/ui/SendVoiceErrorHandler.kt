/*
 * Wraps a ChatViewModel as a String callback that forwards every voice-send error message to
 * showError.
 */
package pl.selrobex.ui

private class SendVoiceErrorHandler(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(message: String) {
        viewModel.showError(message)
    }
}
