package pl.selrobex.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import pl.selrobex.JestemApp
import pl.selrobex.data.ChatRef
import pl.selrobex.data.Family
import pl.selrobex.data.Group
import pl.selrobex.data.Member

/**
 * Adapts writeTo to a (Member) -> Unit callback, fixing every other argument at construction so
 * callers pass only the member.
 */
internal class HomeScreenWriteToMember(
    private val family: Family,
    private val app: JestemApp,
    private val scope: CoroutineScope,
    private val showError: (String) -> Unit,
    private val onOpenChat: (ChatRef) -> Unit,
    private val busyState: MutableState<Boolean>,
    private val groupsState: MutableState<List<Group>>,
) : (Member) -> Unit {
    override fun invoke(member: Member) {
        writeTo(family, app, scope, showError, onOpenChat, busyState, groupsState, member)
    }
}
