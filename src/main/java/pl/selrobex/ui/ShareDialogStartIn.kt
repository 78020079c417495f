package pl.selrobex.ui

import androidx.compose.runtime.MutableState
import pl.selrobex.JestemApp
import pl.selrobex.data.ChatRef
import pl.selrobex.data.Family
import pl.selrobex.data.Member

internal suspend fun shareDialogStartIn(
    chat: ChatRef?,
    onMessage: (String) -> Unit,
    onDismiss: () -> Unit,
    onOpenChat: (ChatRef) -> Unit,
    busy: MutableState<Boolean>,
    app: JestemApp,
    family: Family,
    person: Member,
    d: Destination,
) {
    busy.value = true
    val target =
        chat ?: attempt(onMessage) {
            app.findGroup(family.id, person.id)
        }?.let { group ->
            ChatRef(family.id, group.id)
        }
    val ok = target?.let { attempt(onMessage) { app.linkChat(it, d) } }
    busy.value = false
    // The dialog closes and the chat opens only when a target exists and linking produced a value.
    if (ok == null || target == null) {
        return
    }
    onDismiss()
    onOpenChat(target)
}
