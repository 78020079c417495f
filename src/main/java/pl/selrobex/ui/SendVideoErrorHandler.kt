/*
 * Wraps a ChatViewModel as a String callback that forwards every video-send error message to
 * showError.
 */
package pl.selrobex.ui

private class SendVideoErrorHandler(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(message: String) {
        viewModel.showError(message)
    }
}
