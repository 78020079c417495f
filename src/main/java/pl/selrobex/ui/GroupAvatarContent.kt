package pl.selrobex.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pl.selrobex.data.Group
import pl.selrobex.data.Member

// Avatar of a group chat; direct chats show the other member.
internal class GroupAvatarContent(
    private val group: Group,
    private val peer: Member?,
) {
    val content: @Composable () -> Unit = {
        if (group.direct) {
            // When no peer is found, the avatar shows "?" and uses the group id in place of a user
            // id.
            Avatar(peer?.displayName ?: "?", peer?.userId ?: group.id, 44.dp)
        } else {
            Avatar(group.name, group.id, 44.dp)
        }
    }
}
