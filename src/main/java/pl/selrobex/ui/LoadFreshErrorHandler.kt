/*
 * Passes a fresh-load failure message unchanged to the view model's showError.
 */
package pl.selrobex.ui

class LoadFreshErrorHandler(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(message: String) {
        viewModel.showError(message)
    }
}
