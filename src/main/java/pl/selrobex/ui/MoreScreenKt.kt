package pl.selrobex.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import pl.selrobex.data.ChatRef
import pl.selrobex.data.Family
import pl.selrobex.data.Group
import pl.selrobex.getApp

@Composable
fun GroupsPage(
    families: List<Family>,
    current: Family,
    groups: List<Group>,
    onFamilyClick: (String) -> Unit,
    onFirstAction: () -> Unit,
    onSecondAction: () -> Unit,
    onParentAction: () -> Unit,
    onCreateGroup: () -> Unit,
    onGroupChat: (ChatRef) -> Unit,
    onError: (String?) -> Unit
) {
    val context = LocalContext.current
    val app = context.getApp()
    val scope = rememberCoroutineScope()
    val userId = app.session.userId
    // Id of the single expanded group, or null when all are collapsed; opening one group closes
    // any other.
    var openGroup by remember { mutableStateOf<String?>(null) }
    // A non-null value shows the matching dialog at the end of this function.
    var action by remember { mutableStateOf<GroupAction?>(null) }
    // kept as a state object so that act() can toggle it while an operation runs
    val busyState = remember { mutableStateOf(false) }
    // Reading the delegate recomposes the page when act() flips busyState, which shows the
    // progress bar and disables the action buttons.
    val busy by busyState
    // Only the "parent" role sees the add-child and group-code buttons.
    val isCurrentParent = current.myRole == "parent"
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        SectionTitle("Rodzina")
        for (family in families) {
            ListRow(onClick = { onFamilyClick(family.id) }) {
                // onClick is null so the whole row handles the click and the radio button only
                // shows the selection.
                RadioButton(selected = family.id == current.id, onClick = null)
                Column(Modifier.padding(start = 12.dp)) {
                    Text(family.name, style = MaterialTheme.typography.titleSmall)
                    Text(roleName(family.myRole) + " · " + peopleCount(family.members.size),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (isCurrentParent) FilledTonalButton(onParentAction) { Text("Dodaj dziecko") }
            OutlinedButton(onFirstAction) { Text("Pokaż kod") }
            OutlinedButton(onSecondAction) { Text("Dołącz") }
        }

        SectionTitle("Moje grupy", Modifier.padding(top = 12.dp))
        // Lists only non-direct groups that the current user created; groups made by others and
        // direct chats are left out.
        val myGroups = groups.filter { !it.direct && it.createdBy == userId }
        for (group in myGroups) {
            val isOpen = openGroup == group.id
            ListRow(onClick = { openGroup = if (isOpen) null else group.id }) {
                Avatar(group.name, group.id, 36.dp)
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(group.name, style = MaterialTheme.typography.titleSmall)
                    Text(peopleCount(group.memberIds.size),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                Icon(if (isOpen) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (isOpen) {
                Column(Modifier.padding(start = 12.dp, bottom = 8.dp)) {
                    group.memberIds.forEach { id ->
                        val member = current.members.find { it.userId == id }
                        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                            Avatar(member?.displayName ?: "?", id, 30.dp)
                            Text((member?.displayName ?: "…") + if (id == userId) " (Ty)" else "",
                                Modifier.weight(1f).padding(start = 12.dp), style = MaterialTheme.typography.bodyLarge)
                            // The user cannot remove themselves, so no remove button appears on
                            // their own row.
                            if (id != userId) TextButton(onClick = {
                                act(scope, onError, busyState) { groupMemberAction(app, group, id) }
                            }, enabled = !busy) { Text("Usuń") }
                        }
                    }
                    Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton({ action = GroupAction.Add(group) }, enabled = !busy) { Text("Dodaj") }
                        if (isCurrentParent) FilledTonalButton({ action = GroupAction.Invite(group) }, enabled = !busy) { Text("Kod") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Opening the chat is not disabled while an operation runs, unlike the
                        // other group actions.
                        TextButton({ onGroupChat(ChatRef(group.id, current.id, group.name)) }) { Text("Czat") }
                        TextButton({ action = GroupAction.Delete(group) }, enabled = !busy,
                            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text("Usuń") }
                    }
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
        if (myGroups.isEmpty()) Text("Nie masz jeszcze własnych grup.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        OutlinedButton(onCreateGroup, Modifier.padding(vertical = 4.dp)) {
            Text("Utwórz nową grupę")
        }
    }

    // Only one dialog shows at a time, picked by the pending action. Each confirm clears the
    // action before calling act(), so the dialog closes at once whether or not the operation
    // succeeds. Confirming a delete also collapses the expanded group, since that group is about
    // to go away.
    when (val pending = action) {
        is GroupAction.Add -> {
            // Offers only family members not already in the group; the list can be empty.
            val candidates = current.members.filter { !pending.group.memberIds.contains(it.userId) }
            MemberPickerDialog("Dodaj do grupy ${pending.group.name}", candidates, false, confirmLabel = "Dodaj", onDismiss = { action = null }) { _, ids ->
                action = null
                // An empty selection closes the dialog without starting any operation.
                if (ids.isNotEmpty()) act(scope, onError, busyState) { addMembersAction(app, pending, ids) }
            }
        }
        is GroupAction.Invite -> RoleDialog(onDismiss = { action = null }) { role ->
            action = null
            act(scope, onError, busyState) { invitAction(app, pending, role) }
        }
        is GroupAction.Code -> InviteCodeDialog(pending.invite) { action = null }
        is GroupAction.Delete -> AlertDialog(
            onDismissRequest = { action = null },
            confirmButton = {
                TextButton(onClick = {
                    action = null
                    openGroup = null
                    act(scope, onError, busyState) { deleteGroupAction(app, pending) }
                }, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text("Usuń") }
            },
            dismissButton = { TextButton({ action = null }) { Text("Anuluj") } },
            title = { Text("Usunąć grupę ${pending.group.name}?") },
            text = { Text("Tej operacji nie można cofnąć.") }
        )
        // No pending action means no dialog.
        null -> Unit
    }
}
