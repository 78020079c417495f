/*
 * Fetches messages for the view model's current chat through the app API, suspending until the
 * call returns.
 */
package pl.selrobex.ui

suspend fun loadFreshMessages(viewModel: ChatViewModel) = viewModel.app.api.messages(viewModel.chat)
