/*
 * Suspends on the app API's removeGroupMember call for group id and returns its result as is.
 */
package pl.selrobex.ui

suspend fun removeMemberRequest(viewModel: ChatViewModel, id: String, userId: String) = viewModel.app.api.removeGroupMember(id, userId)
