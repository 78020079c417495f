package pl.selrobex.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.selrobex.JestemApp
import pl.selrobex.data.ChatRef
import pl.selrobex.data.Family
import pl.selrobex.data.Group

// Row for one group chat of the family.
class ChatsTabItemContent(
    private val items: List<Group>,
    private val family: Family,
    private val myId: String,
    private val app: JestemApp,
    private val onOpen: (ChatRef) -> Unit,
) {
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val group = items[index]
        val ref = ChatRef(family.id, group.id)
        val peerId = group.peerId(myId)
        val peer = if (peerId != null) {
            // If peerId matches no family member, peer stays null and the fallbacks below are
            // used.
            family.members.firstOrNull { it.userId == peerId }
        } else {
            null
        }
        val avatar = GroupAvatarContent(group, peer).content
        val title = if (group.direct) {
            // A direct chat with no matching peer gets a generic title.
            peer?.displayName ?: "Rozmowa"
        } else {
            group.name
        }
        val subtitle = if (group.direct) {
            // A direct chat with no last message shows a fixed subtitle instead of a preview.
            group.lastMessage?.let { previewLine(it, myId) } ?: "Rozmowa prywatna"
        } else {
            // Example: a group with 3 member ids shows peopleCount(3), then " · ", then the
            // last-message preview.
            peopleCount(group.memberIds.size) + " · " + previewLine(group.lastMessage, myId)
        }
        val time = group.lastMessage?.createdAt
        val unread = app.isUnread(ref.key, group.lastMessage)
        val isGroup = !group.direct
        val onClick = remember(onOpen, ref) { OpenChatAction(onOpen, ref) }
        ChatRow(avatar, title, subtitle, time, unread, isGroup, onClick)
        HorizontalDivider(
            modifier = Modifier.padding(start = 74.dp),
            color = MaterialTheme.colorScheme.outlineVariant,
        )
    }
}
