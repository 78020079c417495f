package pl.selrobex.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import pl.selrobex.JestemApp
import pl.selrobex.data.ChatRef
import pl.selrobex.data.Family
import pl.selrobex.data.Group
import pl.selrobex.data.Me
import pl.selrobex.data.Trip

@Composable
private fun ColumnScope.ShareDialogChatChoices(
    app: JestemApp,
    scope: CoroutineScope,
    onMessage: (String) -> Unit,
    busy: MutableState<Boolean>,
    family: Family,
    myId: String,
    groups: List<Group>,
    access: LocationAccess,
    onDismiss: () -> Unit,
    onOpenChat: (ChatRef) -> Unit,
    chosen: Destination,
) {
    // Destynacja wybrana: wybór czatu, w którym zacząć podróż.
    ShareDialogChatChoice(
        busy,
        "Ca\u0142a rodzina",
        { Icon(Icons.Outlined.Home, contentDescription = null) },
        {
            // A ChatRef with only the family id targets the chat for the whole family.
            shareDialogStartIn(
                access, scope, onMessage, onDismiss, onOpenChat, busy, app, family, chosen,
                ChatRef(family.id), null
            )
        },
    )
    // Direct groups are skipped here, because one-to-one chats are offered through the member list
    // below.
    groups.filter { !it.direct }.forEach { g ->
        ShareDialogChatChoice(
            busy,
            g.name,
            { Text(g.name.take(1)) },
            {
                shareDialogStartIn(
                    access, scope, onMessage, onDismiss, onOpenChat, busy, app, family, chosen,
                    ChatRef(family.id, g.id), null
                )
            },
        )
    }
    // The current user is left out. Peer choices pass a null ChatRef and the peer itself, so the
    // chat is resolved from the member.
    family.members.filter { it.userId != myId }.forEach { peer ->
        ShareDialogChatChoice(
            busy,
            peer.displayName,
            { Text(peer.displayName.take(1)) },
            {
                shareDialogStartIn(
                    access, scope, onMessage, onDismiss, onOpenChat, busy, app, family, chosen,
                    null, peer
                )
            },
        )
    }
}

@Composable
internal fun ShareDialogBody(
    chosen: Destination?,
    access: LocationAccess,
    scope: CoroutineScope,
    onMessage: (String) -> Unit,
    app: JestemApp,
    family: Family,
    onDismiss: () -> Unit,
    onOpenChat: (ChatRef) -> Unit,
    groups: List<Group>,
    user: Me,
    trip: Trip?,
    destinations: List<Destination>,
    busy: MutableState<Boolean>,
    myId: String,
    target: MutableState<Destination?>,
    ctx: Context,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    hits: MutableState<List<AddressHit>?>,
) {
    // The column scrolls because saved destinations, search hits and chat choices can outgrow the
    // dialog's height.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // The progress bar sits above both modes, so a running action stays visible after the body
        // switches to chat choices.
        if (busy.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // Once a destination is chosen, the whole body is replaced by the chat list, and the
        // sharing toggle and search are hidden.
        if (chosen != null) {
            ShareDialogChatChoices(
                app, scope, onMessage, busy, family, myId, groups, access, onDismiss,
                onOpenChat, chosen
            )
        } else {
            val sharing = user.sharing
            // Zablokowanego udostępniania nie da się wyłączyć.
            val enabled = !busy.value && (!sharing || !user.sharingLocked)
            // The colour follows the current state, and the disabled look keeps the same hue at
            // 60% opacity.
            val base = if (sharing) Brand.Online else Brand.Sos
            Button(
                onClick = { shareDialogToggle(user, access, app, scope, onMessage, busy) },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = enabled,
                colors = ButtonDefaults.buttonColors(
                    containerColor = base,
                    contentColor = Color.White,
                    disabledContainerColor = base.copy(alpha = 0.6f),
                    disabledContentColor = Color.White,
                ),
            ) {
                ShareDialogToggleLabel(sharing)
            }
            HorizontalDivider(
                Modifier.padding(vertical = 12.dp),
                color = MaterialTheme.colorScheme.outlineVariant,
            )
            Text("Do celu", style = MaterialTheme.typography.titleMedium)
            if (trip != null) {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.Check, contentDescription = null, tint = Brand.Online)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(
                            trip.name,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Text(
                            shareDialogChatName(groups, family, myId, trip.groupId),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Stopping is disabled while another action runs, which keeps two trip calls
                    // from overlapping.
                    TextButton(
                        onClick = { shareDialogRun(scope, onMessage, busy) { app.stopTrip() } },
                        enabled = !busy.value,
                    ) {
                        Text("Zako\u0144cz")
                    }
                }
            }
            destinations.forEach { d ->
                ShareDialogDestinationRow(
                    busy, target, d,
                    if (d.home) Icons.Outlined.Home else Icons.Outlined.Place,
                )
            }
            Text(
                "Lub wpisz adres",
                Modifier.padding(top = 12.dp, bottom = 4.dp),
                style = MaterialTheme.typography.labelLarge,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it.take(100) },
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(
                        onSearch = { shareDialogSearch(scope, query, ctx, searching, hits) }
                    ),
                    singleLine = true,
                )
                IconButton(
                    onClick = { shareDialogSearch(scope, query, ctx, searching, hits) },
                    enabled = query.value.isNotBlank() && !searching.value,
                ) {
                    Icon(Icons.Outlined.Search, contentDescription = null)
                }
            }
            if (searching.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // A null list means no search has run yet. "Nie znaleziono" only appears after a
            // search returns an empty list.
            hits.value?.let { list ->
                if (list.isEmpty()) {
                    Text(
                        "Nie znaleziono",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                list.forEach { hit ->
                    // Krótka nazwa to pierwszy człon adresu.
                    val title = hit.label.substringBefore(",").ifBlank { hit.label }
                    // Search hits go through the same selection row as saved destinations, so
                    // picking one sets the target in the same way.
                    ShareDialogDestinationRow(
                        busy, target,
                        Destination(title, hit.label, hit.lat, hit.lon, null, false),
                        Icons.Outlined.LocationOn,
                    )
                }
            }
        }
    }
}
