/*
 * Wraps a ChatViewModel as a String callback that forwards every image-send error message to
 * showError.
 */
package pl.selrobex.ui

private class SendImageErrorHandler(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(message: String) {
        viewModel.showError(message)
    }
}
