/*
 * Builds the chat list: a family chat row keyed "family" on top, then one lazy row per group in
 * list order. The row contents come from ChatsTabFamilyItem and ChatsTabItemContent objects,
 * rebuilt when their inputs or the seen tick change and read through State. ChatRow draws one row,
 * EmojiBadge draws a round emoji icon, and previewLine builds the subtitle text from a chat's last
 * message.
 */
package pl.selrobex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pl.selrobex.Notifier
import pl.selrobex.app
import pl.selrobex.data.ChatRef
import pl.selrobex.data.Family
import pl.selrobex.data.Group
import pl.selrobex.data.Message

/** Zakładka czatów: cała rodzina, potem grupy i rozmowy prywatne. */
@Composable
fun ChatsTab(family: Family, groups: List<Group>, onOpenChat: (ChatRef) -> Unit) {
    // The app object gives access to the session, the seen tick and the unread checks.
    val app = LocalContext.current.app
    val myId = app.session.userId.orEmpty()
    // Każde oznaczenie przeczytania podbija seenTick; wiersze budowane od nowa czytają isUnread.
    val seen by app.seenTick.collectAsStateWithLifecycle()
    // The rows read the newest pieces through State, so they recompose in place when the family,
    // the groups or the seen marks change.
    val familyItem by rememberUpdatedState(remember(family, myId, seen, onOpenChat) { ChatsTabFamilyItem(family, myId, app, onOpenChat) })
    // Group rows also take the family, so a change to the family, to any group, to the user, to
    // the seen tick or to the callback builds new group content.
    val groupItems by rememberUpdatedState(remember(groups, family, myId, seen, onOpenChat) {
        ChatsTabItemContent(groups, family, myId, app, onOpenChat)
    })
    // Fills the whole tab and scrolls the family row together with the groups.
    LazyColumn(Modifier.fillMaxSize()) {
        // A fixed key keeps the family row's identity and scroll position when the group list
        // changes.
        item(key = "family") { familyItem.content(this) }
        // Group rows are keyed by group id, so rows keep their identity when groups are reordered
        // or added. ChatsTabNoContentType gives every row a null content type, so all rows share
        // one type.
        items(
            groups.size,
            key = ChatsTabKeyLambda({ it.id }, groups),
            contentType = ChatsTabContentTypeLambda(ChatsTabNoContentType, groups),
            itemContent = { groupItems.content(this, it) },
        )
    }
}

/** Wiersz listy czatów: ikona, tytuł z godziną, podgląd i kropka nieprzeczytanych. */
@Composable
fun ChatRow(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String,
    time: Long?,
    unread: Boolean,
    isGroup: Boolean,
    onClick: () -> Unit,
) {
    // Group rows get Brand.groupTint behind them; other rows stay transparent.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(if (isGroup) Brand.groupTint else Color.Transparent)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 44 dp slot keeps titles lined up whatever icon is passed.
        Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) { icon() }
        // weight(1f) takes the width left after the icon and the optional unread dot.
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted title gives way to the time label, so a long title ends in an
                // ellipsis. Unread chats get bold instead of semibold.
                Text(
                    title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    fontWeight = if (unread) FontWeight.Bold else FontWeight.SemiBold,
                )
                // With no time, no label is drawn and the title takes the full width.
                time?.let { Text(formatShortTime(it), style = MaterialTheme.typography.labelSmall) }
            }
            Text(
                subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The dot shows only for unread chats, and its content description lets screen readers
        // announce that.
        if (unread) {
            Box(
                Modifier.padding(start = 8.dp).size(10.dp).clip(CircleShape).background(Brand.sos)
                    .semantics { contentDescription = "Nieprzeczytane" }
            )
        }
    }
}

/** Okrągła plakietka z emoji, np. dla czatu całej rodziny. */
@Composable
fun EmojiBadge(emoji: String, color: Color, size: Dp) {
    // Example: the text size is half the badge diameter, so a 40 dp badge gets 20 sp emoji.
    Box(Modifier.size(size).clip(CircleShape).background(color), contentAlignment = Alignment.Center) {
        Text(emoji, fontSize = (size.value * 0.5f).sp)
    }
}

/** Podgląd ostatniej wiadomości w liście czatów, np. "Ty: 📷 Zdjęcie". */
fun previewLine(m: Message?, myId: String): String {
    // With no message at all, a fixed "no messages" line is shown instead of a sender prefix.
    if (m == null) return "Brak wiadomości"
    // Own messages are prefixed "Ty"; any other message uses the sender's name as sent.
    val who = if (m.senderId == myId) "Ty" else m.senderName
    // Messages of type "sos" always show the fixed SOS label, so the other previews from Notifier
    // are used only for other types.
    val text = if (m.type == "sos") "🚨 SOS" else Notifier.preview(m)
    return "$who: $text"
}
