/*
 * Suspends on the app API's addGroupMembers call for group id and returns its result as is.
 */
package pl.selrobex.ui

suspend fun addMembersRequest(viewModel: ChatViewModel, id: String, userIds: List<String>) = viewModel.app.api.addGroupMembers(id, userIds)
