/*
 * Builds the location-sharing UI: a permission helper, a small status square and a two-step dialog
 * that turns sharing on or off and starts or ends a trip to a destination. ShareDialog keeps all
 * dialog state in remembered MutableState objects and passes them down to ShareDialogBody, which
 * shows either the destination step or, once a destination is chosen, the chat step. Every action
 * that turns sharing on or starts a trip first goes through LocationAccess. Work then runs in the
 * dialog's coroutine scope with a shared busy flag set, and that flag disables the rows and
 * buttons until the call returns.
 */
package pl.selrobex.ui

import androidx.compose.material3.Switch
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.AccountCircle
import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pl.selrobex.JestemApp
import pl.selrobex.app
import pl.selrobex.data.ChatRef
import pl.selrobex.data.Family
import pl.selrobex.data.Group
import pl.selrobex.data.Me
import pl.selrobex.data.Member
import pl.selrobex.data.Trip
import pl.selrobex.data.Zone
import pl.selrobex.location.LocationService

/**
 * Location access for sharing: the returned request runs its action at once when
 * foreground location is granted; otherwise it asks for the location permissions
 * (and, on Android 13+, notifications) first and runs the action only if the grant
 * came. A refusal calls [onDenied].
 */
@Composable
fun rememberLocationAccess(onDenied: () -> Unit): LocationAccess {
    val context = LocalContext.current
    // One-slot holder for the action that waits on the permission result. The result callback and
    // the request lambda share it through remember. Only one action can wait at a time, so a
    // second request made before the result arrives replaces the first.
    val pending = remember { arrayOfNulls<(() -> Unit)?>(1) }
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The action is taken and the slot cleared before the check, so a later result cannot
            // run the same action again.
            val resume = pending[0]
            pending[0] = null
            // Decides by reading the grant again rather than by the result map. A refused
            // notification permission alone still runs the action if location was granted. With an
            // empty slot, a grant does nothing.
            if (LocationService.hasForegroundPermission(context)) resume?.invoke() else onDenied()
        }
    // Keyed on the launcher, so the same LocationAccess object survives recompositions and keeps
    // referring to the same pending slot.
    return remember(launcher) {
        // The first lambda only reports the current grant. The second takes the action to run once
        // access exists.
        LocationAccess(
            { LocationService.hasForegroundPermission(context) },
            { resume ->
                if (LocationService.hasForegroundPermission(context)) {
                    resume()
                } else {
                    // The action is stored before launching, so it is in the slot when the result
                    // callback fires.
                    pending[0] = resume
                    launcher.launch(buildList {
                        add(Manifest.permission.ACCESS_FINE_LOCATION)
                        add(Manifest.permission.ACCESS_COARSE_LOCATION)
                        // POST_NOTIFICATIONS exists only from API 33, so it is added to the
                        // request only there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            add(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }.toTypedArray())
                }
            },
        )
    }
}

// The sharing square: online color while sharing or on a trip, stale color when
// sharing but the location grant is missing, outline color when sharing is off.
@Composable
fun SharingSquare(onClick: () -> Unit) {
    val context = LocalContext.current
    // With no signed-in user loaded yet, the square is not drawn at all.
    val me = context.app.me.collectAsState().value ?: return
    // The grant can be revoked in the system settings while sharing stays on,
    // so it is read again on every resume.
    val hasPermission = remember { mutableStateOf(LocationService.hasForegroundPermission(context)) }
    // The effect body is empty on pause because there is nothing to undo; the API still requires
    // the onPauseOrDispose block.
    LifecycleResumeEffect(Unit) {
        hasPermission.value = LocationService.hasForegroundPermission(context)
        onPauseOrDispose {}
    }
    // An active trip counts as sharing even when the sharing flag itself is off.
    val sharing = me.sharing || me.trip != null
    // Example: sharing off, trip set, grant revoked, so sharing is true and blind is true, and the
    // square takes the stale color.
    val blind = sharing && !hasPermission.value
    // The color change is animated rather than switched at once.
    val color by animateColorAsState(
        targetValue = when {
            blind -> Brand.stale
            sharing -> Brand.online
            else -> MaterialTheme.colorScheme.outline
        },
        label = "sharingSquare",
    )
    Box(
        Modifier
            .padding(horizontal = 6.dp)
            .size(26.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(color)
            .clickable(onClick = onClick)
            .semantics {
                // Blind is checked before the trip, so a trip without a location grant is
                // described as missing access, not as a trip.
                contentDescription = when {
                    blind -> "Brak dostępu do lokalizacji"
                    me.trip != null -> "Udostępniasz trasę do celu ${me.trip.name}"
                    sharing -> "Udostępniasz lokalizację"
                    else -> "Lokalizacja wyłączona – włącz"
                }
            },
    )
}

/**
 * Owns the dialog's state: the busy flag, the address query, the search results, the searching
 * flag and the chosen destination. It passes them to ShareDialogBody. The title shows a back arrow
 * and the destination name once one is chosen.
 */
@Composable
fun ShareDialog(
    family: Family,
    zones: List<Zone>,
    groups: List<Group>,
    onDismiss: () -> Unit,
    onMessage: (String) -> Unit,
    onOpenChat: (ChatRef) -> Unit,
) {
    val context = LocalContext.current
    val app = context.app
    val scope = rememberCoroutineScope()
    // If the user is not loaded, the dialog draws nothing.
    val me = app.me.collectAsState().value ?: return
    val busy = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    // Null means no search has run yet and hides the results. An empty list means a search found
    // nothing and shows the not-found text.
    val results = remember { mutableStateOf<List<AddressHit>?>(null) }
    val searching = remember { mutableStateOf(false) }
    // The chosen destination; null while the destination is still being picked.
    val whereTo = remember { mutableStateOf<Destination?>(null) }
    // A refused grant only reports a message; the dialog stays open.
    val access = rememberLocationAccess {
        onMessage("Bez dostępu do lokalizacji nie da się jej udostępnić")
    }
    val userId = me.id
    val trip = me.trip
    // Own places first, then homes, then by name; other people's places carry
    // the owner's name in their label.
    val places = zones
        .sortedWith(
            compareBy<Zone>(
                { if (it.userId == userId) 0 else 1 },
                { if (it.isHome) 0 else 1 },
                { it.name },
            )
        )
        .map { zone ->
            val owner = family.members.firstOrNull { it.userId == zone.userId }?.displayName
            // The owner suffix is added only for someone else's zone whose owner is found among
            // the family members. Otherwise the bare zone name is used.
            val label = if (zone.userId != userId && owner != null) "${zone.name} · $owner" else zone.name
            // The radius is clamped to 50..2000 metres. For example, 30 becomes 50, 5000 becomes
            // 2000 and 300 stays 300.
            Destination(zone.name, label, zone.lat, zone.lon, zone.radiusM.coerceIn(50, 2000), zone.isHome)
        }
    // Read once per composition, so the title and the body agree on which step is shown.
    val chosen = whereTo.value
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Zamknij") }
        },
        title = {
            if (chosen == null) {
                Text("Udostępnianie lokalizacji")
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Clearing the choice returns to the destination step. The query and results
                    // are kept because their state is remembered at this level.
                    IconButton(onClick = { whereTo.value = null }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Wstecz")
                    }
                    Text("Do celu: " + chosen.name, maxLines = 2)
                }
            }
        },
        text = {
            ShareDialogBody(
                chosen,
                access,
                scope,
                onMessage,
                app,
                family,
                onDismiss,
                onOpenChat,
                groups,
                me,
                trip,
                places,
                busy,
                userId,
                whereTo,
                context,
                query,
                searching,
                results,
            )
        },
    )
}

/**
 * Chat step. Offers the family-wide chat, then every non-direct group, then every other family
 * member. Each row starts the trip into that chat after location access is granted.
 */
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
            // The family-wide chat is a ChatRef with only the family id.
            shareDialogStartIn(
                access, scope, onMessage, onDismiss, onOpenChat, busy, app, family, chosen,
                ChatRef(family.id), null
            )
        },
    )
    // Direct groups are left out here because members are listed separately below, and their rows
    // reach the direct chat through openDirect.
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
    // The user's own entry is excluded, so no direct chat with oneself is offered.
    family.members.filter { it.userId != myId }.forEach { peer ->
        ShareDialogChatChoice(
            busy,
            peer.displayName,
            { Text(peer.displayName.take(1)) },
            {
                // A null chat with a member makes shareDialogStartIn open or fetch the direct chat
                // before starting the trip.
                shareDialogStartIn(
                    access, scope, onMessage, onDismiss, onOpenChat, busy, app, family, chosen,
                    null, peer
                )
            },
        )
    }
}

/**
 * Body of the dialog. It shows the chat step when a destination is chosen. Otherwise it shows the
 * sharing toggle, the current trip with an end button, the saved places and an address search
 * whose hits become destinations.
 */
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
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // The progress bar shows while any toggle, trip start or trip end is running.
        if (busy.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        if (chosen != null) {
            ShareDialogChatChoices(
                app, scope, onMessage, busy, family, myId, groups, access, onDismiss,
                onOpenChat, chosen
            )
        } else {
            val sharing = user.sharing
            // Zablokowanego udostępniania nie da się wyłączyć.
            val enabled = !busy.value && (!sharing || !user.sharingLocked)
            // The button is in the online color while sharing and in the sos color while off. When
            // disabled it keeps its color at 60% opacity.
            val base = if (sharing) Brand.online else Brand.sos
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
            // The current trip row appears only while a trip exists. Its subtitle names the chat
            // the trip was shared into.
            if (trip != null) {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.Check, contentDescription = null, tint = Brand.online)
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
                    // Ending the trip runs under the busy flag, and failures are reported through
                    // onMessage.
                    TextButton(
                        onClick = { shareDialogRun(scope, onMessage, busy) { app.endTrip() } },
                        enabled = !busy.value,
                    ) {
                        Text("Zako\u0144cz")
                    }
                }
            }
            // Tapping a place only records it as the target. No trip starts until a chat is
            // picked.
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
                // Input is cut to 100 characters as it is typed.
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
                // The button needs a non-blank query and no search in progress. The keyboard
                // action has no such check, but shareDialogSearch itself ignores blank queries.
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
            // Null hides the whole results section.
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
                    // Address hits carry no radius (null), unlike saved places, whose radius is
                    // clamped.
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

// The plainer form of [ShareDialogBody]: one scrolling column with the same two steps.
@Composable
private fun shareDialogBody(
    stage: Destination?,
    access: LocationAccess,
    scope: CoroutineScope,
    onMessage: (String) -> Unit,
    app: JestemApp,
    family: Family,
    onDismiss: () -> Unit,
    onOpenChat: (ChatRef) -> Unit,
    groups: List<Group>,
    me: Me,
    trip: Trip?,
    places: List<Destination>,
    busy: MutableState<Boolean>,
    userId: String,
    whereTo: MutableState<Destination?>,
    context: Context,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    results: MutableState<List<AddressHit>?>,
) {
    // Same state as ShareDialogBody, but laid out as a switch row, a labelled address field with a
    // search icon, and the chat step listing every group.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        when (stage) {
            // Destination step. While busy the row has no click handler, so the toggle cannot be
            // pressed twice.
            null -> {
                // ── destination ──────────────────────────────────────────────────────
                ListRow(if (busy.value) null else {
                    { shareDialogToggle(me, access, app, scope, onMessage, busy) }
                }) {
                    Text(
                        "Udostępniaj lokalizację",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // The switch has no handler of its own; the whole row handles the tap and
                    // calls shareDialogToggle.
                    Switch(checked = me.sharing, onCheckedChange = null)
                }
                if (trip != null) {
                    Text(
                        "Udostępniasz trasę do celu ${trip.name}",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // This field applies no length cap to the query, and the search icon stays enabled
                // even for a blank query.
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Adres") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(
                        onSearch = { shareDialogSearch(scope, query, context, searching, results) }
                    ),
                    trailingIcon = {
                        IconButton(
                            onClick = { shareDialogSearch(scope, query, context, searching, results) },
                            enabled = !searching.value,
                        ) {
                            Icon(Icons.Filled.Search, "Szukaj")
                        }
                    },
                )
                // Address hits here use the full label as the name and a fixed 50 m radius.
                results.value?.forEach { hit ->
                    ShareDialogDestinationRow(
                        busy,
                        whereTo,
                        Destination(hit.label, hit.label, hit.lat, hit.lon, 50, false),
                        Icons.Filled.Place,
                    )
                }
                places.forEach { place ->
                    ShareDialogDestinationRow(
                        busy,
                        whereTo,
                        place,
                        if (place.home) Icons.Filled.Home else Icons.Filled.Place,
                    )
                }
            }

            else -> {
                // ── audience ─────────────────────────────────────────────────────────
                ShareDialogChatChoice(
                    busy,
                    shareDialogChatName(groups, family, userId, null),
                    { Icon(Icons.Filled.Home, null, tint = MaterialTheme.colorScheme.primary) },
                ) {
                    // The family-wide chat is the ChatRef without a group id, matching the null
                    // case in shareDialogChatName.
                    shareDialogStartIn(
                        access, scope, onMessage, onDismiss, onOpenChat, busy, app, family,
                        stage, ChatRef(family.id), null,
                    )
                }
                // Direct groups are listed too. For them the member is looked up, but with a
                // non-null ChatRef the member is not used by shareDialogStartIn.
                groups.forEach { group ->
                    val peer = if (group.direct) {
                        // Matches the family member whose userId equals group.peerId(userId); if
                        // none matches, peer is null.
                        family.members.firstOrNull { it.userId == group.peerId(userId) }
                    } else {
                        null
                    }
                    ShareDialogChatChoice(
                        busy,
                        shareDialogChatName(groups, family, userId, group.id),
                        {
                            Icon(
                                if (group.direct) Icons.Filled.Person else Icons.Filled.AccountCircle,
                                null,
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        },
                    ) {
                        shareDialogStartIn(
                            access, scope, onMessage, onDismiss, onOpenChat, busy, app, family,
                            stage, ChatRef(family.id, group.id), peer,
                        )
                    }
                }
            }
        }
    }
}

// Runs [op] with [busy] set, reporting failures through [onMessage].
private fun shareDialogRun(
    scope: CoroutineScope,
    onMessage: (String) -> Unit,
    busy: MutableState<Boolean>,
    op: suspend () -> Unit,
): Job =
    scope.launch {
        // Busy is set inside the coroutine, so it stays true for the whole call.
        busy.value = true
        attempt(onMessage) { op() }
        // Cleared after attempt returns. The returned Job is not used by the callers in this file.
        busy.value = false
    }

// Turns sharing off, or asks for location access first and then turns it on.
private fun shareDialogToggle(
    me: Me,
    access: LocationAccess,
    app: JestemApp,
    scope: CoroutineScope,
    onMessage: (String) -> Unit,
    busy: MutableState<Boolean>,
) {
    // Turning off needs no location grant, so it runs at once.
    if (me.sharing) {
        shareDialogRun(scope, onMessage, busy) { app.setSharing(false) }
    } else {
        // Turning on waits for the grant. On refusal only rememberLocationAccess's onDenied runs,
        // and busy is never set.
        access.request(fun() {
            shareDialogRun(scope, onMessage, busy) { app.setSharing(true) }
        })
    }
}

// Starts sharing the route to [destination] into [chat] (or, with a null chat, the direct chat
// with [member]) once location access is granted.
private fun shareDialogStartIn(
    access: LocationAccess,
    scope: CoroutineScope,
    onMessage: (String) -> Unit,
    onDismiss: () -> Unit,
    onOpenChat: (ChatRef) -> Unit,
    busy: MutableState<Boolean>,
    app: JestemApp,
    family: Family,
    destination: Destination,
    chat: ChatRef?,
    member: Member?,
) {
    // The grant is confirmed before any network call is made.
    access.request(fun() {
        // The access callback is not suspending, so the work is launched in the dialog's scope.
        scope.launch {
            shareDialogStartIn(chat, onMessage, onDismiss, onOpenChat, busy, app, family, member, destination)
        }
    })
}

/**
 * Resolves the chat, starts the trip, and on success closes the dialog and opens that chat. It
 * needs a non-null person whenever chat is null. The busy flag covers both network steps.
 */
internal suspend fun shareDialogStartIn(
    chat: ChatRef?,
    onMessage: (String) -> Unit,
    onDismiss: () -> Unit,
    onOpenChat: (ChatRef) -> Unit,
    busy: MutableState<Boolean>,
    app: JestemApp,
    family: Family,
    person: Member?,
    d: Destination,
) {
    busy.value = true
    val target =
        chat ?: attempt(onMessage) {
            app.api.openDirect(family.id, person!!.userId)
        }?.let { group ->
            ChatRef(family.id, group.id)
        }
    // Without a target, startTrip is never called. The trip gets the destination's name,
    // coordinates and radius, where the radius may be null for address hits.
    val ok = target?.let { attempt(onMessage) { app.startTrip(it, d.name, d.lat, d.lon, d.radiusM) } }
    // Cleared before the dialog closes, so a failure leaves the rows enabled again.
    busy.value = false
    // The dialog closes and the chat opens only when a target exists and the trip started. On
    // failure the dialog stays open on the audience step.
    if (ok == null || target == null) {
        return
    }
    // The dialog is dismissed first, then the chat is opened.
    onDismiss()
    onOpenChat(target)
}

// Looks up the typed address; a failed lookup shows an empty result list.
private fun shareDialogSearch(
    scope: CoroutineScope,
    query: MutableState<String>,
    context: Context,
    searching: MutableState<Boolean>,
    results: MutableState<List<AddressHit>?>,
) {
    // A blank query returns before any coroutine starts, leaving the earlier results in place.
    if (query.value.isBlank()) return
    scope.launch {
        searching.value = true
        // The trimmed query is searched. The new list replaces the earlier results, and searching
        // is cleared afterwards.
        results.value = findAddress(context, query.value.trim()) ?: emptyList()
        searching.value = false
    }
}

// Chat label: the family chat (null id), the other person of a 1:1, or the group name.
private fun shareDialogChatName(
    groups: List<Group>,
    family: Family,
    userId: String,
    chatId: String?,
): String {
    // A null id always means the family-wide chat.
    if (chatId == null) return "Cała rodzina"
    // An id missing from groups gets a generic fallback label.
    val group = groups.firstOrNull { it.id == chatId } ?: return "czat"
    if (!group.direct) return group.name
    val other = family.members.firstOrNull { it.userId == group.peerId(userId) }
    // A direct group whose other member is not in the family falls back to a generic private-chat
    // label.
    return other?.displayName ?: "rozmowa prywatna"
}

/**
 * A tappable destination row. A tap stores the destination, which moves the dialog to the chat
 * step. The tap is disabled while busy.
 */
@Composable
private fun ShareDialogDestinationRow(
    busy: MutableState<Boolean>,
    whereTo: MutableState<Destination?>,
    destination: Destination,
    icon: ImageVector,
) {
    ListRow(if (busy.value) null else {
        { whereTo.value = destination }
    }) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
        Text(
            destination.label,
            Modifier
                .weight(1f)
                .padding(start = 12.dp),
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

/**
 * A tappable chat row with a leading icon or initial. While busy it gets no click handler, so a
 * second trip start cannot be queued.
 */
@Composable
private fun ShareDialogChatChoice(
    busy: MutableState<Boolean>,
    label: String,
    leading: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    ListRow(if (busy.value) null else onClick) {
        leading()
        Text(
            label,
            Modifier
                .weight(1f)
                .padding(start = 12.dp),
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

/**
 * Shows the on label while sharing and the off label otherwise, in bold, as the toggle button's
 * content.
 */
@Composable
private fun RowScope.ShareDialogToggleLabel(on: Boolean) {
    Text(if (on) "Włączone" else "Wyłączone", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}
