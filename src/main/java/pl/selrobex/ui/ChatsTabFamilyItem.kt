package pl.selrobex.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.selrobex.JestemApp
import pl.selrobex.data.ChatRef
import pl.selrobex.data.Family

// Leading icon of the whole-family chat row.
private val familyChatIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Home, contentDescription = null)
}

// Row for the chat with the whole family, shown above the group chats.
internal class ChatsTabFamilyItem(
    private val family: Family,
    private val myId: String,
    private val app: JestemApp,
    private val onOpen: (ChatRef) -> Unit,
) {
    /**
     * ChatRef is built from the family id alone, which keys the whole-family chat in isUnread.
     * remember rebuilds the click lambda only when onOpen or ref changes. The true argument shows
     * the row the way group chats are shown.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        val ref = ChatRef(family.id)
        val preview = previewLine(family.lastMessage, myId)
        val time = family.lastMessage?.createdAt
        val unread = app.isUnread(ref.key, family.lastMessage)
        val onClick = remember(onOpen, ref) { { onOpen(ref) } }
        ChatRow(familyChatIcon, "Cała rodzina", preview, time, unread, true, onClick)
        HorizontalDivider(
            modifier = Modifier.padding(start = 74.dp),
            color = MaterialTheme.colorScheme.outlineVariant,
        )
    }
}
