/*
 * Fetches the groups for the current chat's family through the app API, suspending until done.
 */
package pl.selrobex.ui

suspend fun loadInfoGroups(viewModel: ChatViewModel) = viewModel.app.api.groups(viewModel.chat.familyId)
