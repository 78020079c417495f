/*
 * Suspends on the app API's renameGroup call, which sets the new name, and returns its result as
 * is.
 */
package pl.selrobex.ui

suspend fun renameGroupRequest(viewModel: ChatViewModel, id: String, name: String) = viewModel.app.api.renameGroup(id, name)
