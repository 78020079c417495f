/*
 * Wraps a ChatViewModel as a String callback that forwards every text-send error message to
 * showError.
 */
package pl.selrobex.ui

private class SendTextErrorHandler(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(message: String) {
        viewModel.showError(message)
    }
}
