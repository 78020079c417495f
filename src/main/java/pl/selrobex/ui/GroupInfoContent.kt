/*
 * Renders the body of the group info dialog as a callable object. It is built with the members,
 * the current user id, the group, a creator flag and callbacks, and then invoked as a composable.
 * The member list scrolls within a capped height. Long-press removal depends on iAmCreator, while
 * the owner label depends on group.ownerId. The add and rename buttons and the leave button only
 * call back or set the caller-owned confirmLeave state.
 */
package pl.selrobex.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import pl.selrobex.data.Group
import pl.selrobex.data.Member

/** Treść okna informacji o grupie: lista członków i przyciski akcji. */
internal class GroupInfoContent(
    private val members: List<Member>,
    private val myId: String,
    private val group: Group,
    private val iAmCreator: Boolean,
    private val onRemove: (String) -> Unit,
    private val onAdd: () -> Unit,
    private val onRename: () -> Unit,
    private val confirmLeave: MutableState<Boolean>,
) {
    /**
     * combinedClickable, needed for long-press, is an experimental foundation API.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke() {
        // 6 dp between the notice, the list and the button rows.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Grupę widzą tylko jej członkowie.", style = MaterialTheme.typography.bodySmall)

            // Lista członków (przewijana).
            LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
                // userIds must be unique in members, because LazyColumn rejects duplicate keys. A
                // long press removes someone only for the creator and never on one's own row. A
                // plain tap does nothing.
                items(members, key = { it.userId }) { m ->
                    Row(Modifier.fillMaxWidth().combinedClickable(onClick = {}, onLongClick = {
                        if (iAmCreator && m.userId != myId)
                            onRemove(m.userId)
                    })) {
                        // weight(1f) gives the name column the whole row width.
                        Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp).weight(1f)) {
                            // Name and owner label sit on one line.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Without fill = false the weight would stretch the handle across the
                                // row. This way a long handle shrinks and ends in an ellipsis, and the
                                // owner label stays visible.
                                Text(m.displayName, modifier = Modifier.weight(1f, fill = false),
                                    overflow = TextOverflow.Ellipsis, maxLines = 1, fontWeight = FontWeight.SemiBold)
                                // The label follows group.ownerId, so every viewer sees it, not only the
                                // creator.
                                if (group.ownerId == m.userId) Text("  założyciel", color =
                                    MaterialTheme.colorScheme.primary, style =
                                    MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }

            // Add and rename only forward to the callbacks; the dialogs they open are handled by
            // the caller.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilledTonalButton(onAdd) { Text("+ Dodaj") }
                OutlinedButton(onRename) { Text("✏️ Nazwa / tło") }
            }
            // This only sets the confirmation flag. Nothing here removes me from the group.
            TextButton({ confirmLeave.value = true }, colors = ButtonDefaults.textButtonColors(contentColor =
                MaterialTheme.colorScheme.error)) { Text("🚪 Opuść grupę") }
        }
    }
}
