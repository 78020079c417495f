/*
 * Renders the chat top bar's title row: a 36 dp avatar or emoji badge, then a column with the bold
 * title and a smaller subtitle, each cut to one line with an ellipsis. The row is clickable only
 * for group chats that are not direct. Tapping it writes GroupDialog.Info into the shared
 * groupDialog state, so any code reading that state sees the info request.
 */
package pl.selrobex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import pl.selrobex.data.ChatRef
import pl.selrobex.data.Member

class ChatTopBarTitle(
    private val isGroup: Boolean,
    private val direct: Boolean,
    private val groupDialog: MutableState<GroupDialog?>,
    private val peer: Member?,
    private val title: String,
    private val chat: ChatRef,
    private val people: List<Member>,
) {
    @Composable
    operator fun invoke() {
        Row(
            Modifier.clickable(enabled = isGroup && !direct) { groupDialog.value = GroupDialog.Info },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A direct chat with a known peer uses the peer's name and id. Otherwise a group uses
            // the title and groupId, falling back to an empty string when groupId is null. Every
            // other case gets a fixed emoji badge.
            if (direct && peer != null) Avatar(peer.displayName, peer.userId, 36.dp)
            else if (isGroup) Avatar(title, chat.groupId ?: "", 36.dp)
            else EmojiBadge("\uD83C\uDFE1", MaterialTheme.colorScheme.primaryContainer, 36.dp)
            Column(Modifier.padding(start = 12.dp)) {
                Text(title, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // Direct chats get a fixed subtitle. Other chats list every member's displayName
                // joined by commas, so two people give "A, B", and an empty people list gives an
                // empty subtitle.
                val subtitle = if (direct) "rozmowa prywatna"
                else people.joinToString(", ") { it.displayName }
                Text(subtitle, style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }
}
