package pl.selrobex.ui

import androidx.compose.runtime.MutableState

import pl.selrobex.data.Family
import pl.selrobex.data.Group
import pl.selrobex.data.Member

/**
 * Adapts writeTo to a (Member) -> Unit callback, fixing every other argument at construction so
 * callers pass only the member.
 */
internal class HomeScreenWriteToMember(
    private val family: Family,
    private val app: pl.selrobex.JestemApp,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val showError: (String) -> Unit,
    private val onOpenChat: (pl.selrobex.data.ChatRef) -> Unit,
    private val busyState: MutableState<Boolean>,
    private val groupsState: MutableState<List<Group>>,
) : (Member) -> Unit {
    override fun invoke(member: Member) {
        writeTo(family, app, scope, showError, onOpenChat, busyState, groupsState, member)
    }
}
