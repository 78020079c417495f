package pl.selrobex.ui

import androidx.compose.runtime.MutableState
import pl.selrobex.JestemApp
import pl.selrobex.data.ChatRef
import pl.selrobex.data.Family
import pl.selrobex.data.Group

// Tworzy grupę z podanymi członkami, odświeża listę grup i otwiera czat nowej grupy.
internal suspend fun createGroupAndOpen(
    showError: (String) -> Unit,
    onOpenChat: (ChatRef) -> Unit,
    f: Family,
    app: JestemApp,
    name: String,
    friendIds: List<String>,
    family: Family,
    groups: MutableState<List<Group>>,
) {
    // A failed creation returns before anything else runs. Otherwise the group list is reloaded
    // before the new chat opens.
    val g = attempt(showError) {
        app.api.createGroup(f.id, name, friendIds)
    } ?: return
    reloadGroups(family, showError, app, groups)
    onOpenChat(ChatRef(f.id, g.id))
}
