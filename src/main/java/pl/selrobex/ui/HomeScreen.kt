/*
 * Composes the signed-in home screen and owns its state in remembered MutableStates, which it
 * passes down to the helper composables and objects. It collects the app's me, families and
 * seen-tick flows. It runs one refresh when first composed, and for each shown family it reloads
 * groups and then collects realtime events until the family changes. Inside a navigation drawer it
 * shows either a menu page or the main scaffold, and it draws dialogs and the zone editor on top
 * from the dialog and zoneEdit states. selectFamily, reloadGroups and writeTo are the shared
 * helpers that change that state.
 */
package pl.selrobex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pl.selrobex.JestemApp
import pl.selrobex.R
import pl.selrobex.app
import pl.selrobex.data.ChatRef
import pl.selrobex.data.Family
import pl.selrobex.data.Group
import pl.selrobex.data.Me
import pl.selrobex.data.Member
import pl.selrobex.location.currentLocation

/**
 * Ekran główny: szuflada z rodzinami i menu, pasek z rodziną, kwadratem udostępniania i SOS,
 * zakładki Mapa / Czaty / Historia oraz okna dialogowe [HomeDialog].
 */
@Composable
fun HomeScreen(onOpenChat: (ChatRef) -> Unit, onLoggedOut: () -> Unit) {
    val app = LocalContext.current.app
    // This scope belongs to the composition, so the snackbar, drawer and dialog work launched in
    // it is cancelled when HomeScreen leaves.
    val scope = rememberCoroutineScope()
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val snackbar = remember { SnackbarHostState() }
    val me = app.me.collectAsState()
    val families = app.families.collectAsState()
    // Read only to re-run the unread count below when something is marked as read.
    val seen = app.seenTick.collectAsState()
    // Taken from the session only on the first composition. After that, selectFamily keeps this
    // state and the session in step.
    val currentId = remember { mutableStateOf(app.session.currentFamilyId) }
    // Ostatnio wybrana rodzina, a gdy jej już nie ma — pierwsza z listy.
    val family = families.value.firstOrNull { it.id == currentId.value } ?: families.value.firstOrNull()
    // The screen always opens on the Map tab.
    val tab = remember { mutableStateOf(Tab.Map) }
    val dialog = remember { mutableStateOf<HomeDialog?>(null) }
    val menuPage = remember { mutableStateOf<MenuPage?>(null) }
    val zoneEdit = remember { mutableStateOf<ZoneEdit?>(null) }
    val mapSelectedId = remember { mutableStateOf<String?>(null) }
    val historyPersonId = remember { mutableStateOf<String?>(null) }
    // Cleared after the first refresh ends, whether it succeeded or not.
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val groups = remember { mutableStateOf<List<Group>>(emptyList()) }
    // null = odbiorcy SOS jeszcze się wczytują.
    val sosRecipients = remember { mutableStateOf<List<String>?>(null) }
    // Also used for success notices such as the SOS confirmation, not only for errors.
    val showError: (String) -> Unit = { msg -> scope.launch { snackbar.showSnackbar(msg) } }

    // Keyed by Unit, so the refresh runs once for each entry into the composition.
    LaunchedEffect(Unit) {
        attempt(showError, RefreshHome(app))
        loading.value = false
    }
    // Grupy bieżącej rodziny; zdarzenia na żywo przeładowują je lub odświeżają całość.
    LaunchedEffect(family?.id) {
        // Groups are reloaded before collecting, so the list fits the new family before any event
        // arrives.
        reloadGroups(family, showError, app, groups)
        // collect never returns, so the effect lives until family?.id changes or the screen
        // leaves, and then the old collection is cancelled.
        app.realtime.events.collect(HomeScreenEventCollector(family, scope, showError, app, groups))
    }
    // With no family there is no live data to remember.
    val live = family?.let { rememberFamilyLive(it) }
    // Example: with three groups, two of them unread, and the family chat unread, the count is 3.
    // A null family gives 0.
    val unreadChats = remember(family, groups.value, seen.value) {
        if (family == null) 0
        else groups.value.count { app.isUnread(ChatRef(family.id, it.id).key, it.lastMessage) } +
            (if (app.isUnread(ChatRef(family.id).key, family.lastMessage)) 1 else 0)
    }

    // Without a family the drawer cannot be swiped open, and the top bar also hides its menu
    // button when no families exist.
    ModalNavigationDrawer(
        drawerState = drawer,
        gesturesEnabled = family != null,
        drawerContent = {
            ModalDrawerSheet(
                content = DrawerSheetContent(
                    family, currentId, app, mapSelectedId, historyPersonId, scope, drawer,
                    menuPage, me, families,
                ),
            )
        },
    ) {
        // The page state is kept while no family exists, but it shows only once there is one.
        val page = menuPage.value
        if (page != null && family != null) {
            // Logging out runs app.logout before onLoggedOut, so the app state is cleared before
            // navigation.
            MenuPageScreen(
                page = page,
                me = me.value,
                families = families.value,
                current = family,
                groups = groups.value,
                onSelectFamily = { selectFamily(app, currentId, mapSelectedId, historyPersonId, it) },
                onCreateFamily = { dialog.value = HomeDialog.CreateFamily },
                onJoin = { dialog.value = HomeDialog.Join },
                onInvite = { dialog.value = HomeDialog.ChooseRole(family.id) },
                onEditZone = { zone, home -> zoneEdit.value = ZoneEdit(zone, home) },
                onCreateGroup = { dialog.value = HomeDialog.CreateGroup },
                onOpenChat = onOpenChat,
                onLogout = {
                    app.logout()
                    onLoggedOut()
                },
                onBack = { menuPage.value = null },
            )
        } else {
            // Built afresh on each recomposition and then invoked with (), which draws the
            // scaffold.
            HomeScreenScaffoldContent(
                family = family,
                families = families,
                scope = scope,
                drawer = drawer,
                app = app,
                sosRecipients = sosRecipients,
                dialog = dialog,
                showError = showError,
                tab = tab,
                unreadChats = unreadChats,
                snackbar = snackbar,
                onLoggedOut = onLoggedOut,
                live = live,
                mapSelectedId = mapSelectedId,
                onOpenChat = onOpenChat,
                historyPersonId = historyPersonId,
                loading = loading,
                busy = busy,
                groups = groups,
            )()
        }
    }

    // Placed outside the drawer, so dialogs appear over both the menu page and the scaffold.
    HomeDialogHost(
        dialog, family, app, scope, showError, onOpenChat, currentId, mapSelectedId,
        historyPersonId, tab, busy, groups, sosRecipients, live,
    )
    // Both dismissing and saving clear zoneEdit, which removes the editor.
    zoneEdit.value?.let { edit ->
        ZoneEditorDialog(
            zone = edit.zone,
            presetHome = edit.home,
            externalMsg = null,
            onDismiss = { zoneEdit.value = null },
            onSaved = { zoneEdit.value = null },
        )
    }
}

/**
 * TopAppBar is an experimental Material 3 API, hence the opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HomeScreenTopBar(
    family: Family?,
    families: State<List<Family>>,
    scope: CoroutineScope,
    drawer: DrawerState,
    app: JestemApp,
    sosRecipients: MutableState<List<String>?>,
    dialog: MutableState<HomeDialog?>,
    showError: (String) -> Unit,
) {
    // The title falls back to the app name while no family is shown.
    TopAppBar(
        navigationIcon = {
            // Szuflada ma sens dopiero, gdy jest jakaś rodzina.
            if (families.value.isNotEmpty()) {
                // drawer.open suspends for the animation, so it runs in the scope.
                IconButton(onClick = { scope.launch { drawer.open() } }) {
                    Icon(Icons.Filled.Menu, contentDescription = "Menu")
                }
            }
        },
        title = {
            Text(
                family?.name ?: stringResource(R.string.app_name),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        actions = {
            if (family != null) {
                // Sharing and SOS actions show only when a family is shown.
                SharingSquare(onClick = { dialog.value = HomeDialog.Share })
                // Okno SOS pokazuje się od razu ("Sprawdzam…"), odbiorcy dochodzą po wczytaniu.
                TextButton(
                    onClick = {
                        sosRecipients.value = null
                        dialog.value = HomeDialog.Sos
                        scope.launch {
                            // A failed load leaves the value null, the same state as still
                            // loading. Only contacts marked chosen are listed, by display name.
                            sosRecipients.value = attempt(showError) { loadSosContacts(app) }
                                ?.filter { it.chosen }
                                ?.map { it.displayName }
                        }
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text("SOS", fontWeight = FontWeight.Bold) }
            }
        },
    )
}

@Composable
internal fun WelcomeContent(onCreateFamily: () -> Unit, onJoinFamily: () -> Unit, onLogout: () -> Unit) {
    // Scrolling keeps all buttons reachable on short screens.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        BrandLogo(96.dp)
        Text("Witaj!", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Załóż rodzinę i zaproś bliskich albo dołącz do rodziny kodem zaproszenia.",
            textAlign = TextAlign.Center,
        )
        // Each button only calls back; the caller decides which dialog follows.
        Button(onClick = onCreateFamily, modifier = Modifier.fillMaxWidth()) { Text("Załóż rodzinę") }
        OutlinedButton(onClick = onJoinFamily, modifier = Modifier.fillMaxWidth()) { Text("Mam kod zaproszenia") }
        TextButton(onClick = onLogout) { Text("Wyloguj") }
    }
}

/**
 * The header appears only once me has loaded; the family and page lists show regardless.
 */
@Composable
internal fun DrawerContent(
    me: Me?,
    currentFamily: Family?,
    families: List<Family>,
    onSelectFamily: (String) -> Unit,
    onOpenPage: (MenuPage) -> Unit,
) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
        if (me != null) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(name = me.displayName, userId = me.id, size = 48.dp)
                Column(Modifier.padding(start = 12.dp)) {
                    Text(me.displayName, style = MaterialTheme.typography.titleMedium)
                    Text("@${me.username}", style = MaterialTheme.typography.bodySmall)
                }
            }
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
        }
        Text("Rodziny", Modifier.padding(12.dp), style = MaterialTheme.typography.labelLarge)
        // One item per family, and only the current one is marked selected.
        families.forEach { f ->
            NavigationDrawerItem(
                label = { Text(f.name) },
                selected = f.id == currentFamily?.id,
                onClick = { onSelectFamily(f.id) },
            )
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        // Every menu page is listed in enum order and is never marked selected.
        MenuPage.entries.forEach { page ->
            NavigationDrawerItem(
                label = { Text(page.title) },
                selected = false,
                onClick = { onOpenPage(page) },
            )
        }
    }
}

/** Wybiera rodzinę (zapamiętaną w sesji) i czyści zaznaczenia z poprzedniej. */
internal fun selectFamily(
    app: JestemApp,
    currentId: MutableState<String?>,
    mapSelectedId: MutableState<String?>,
    historyPersonId: MutableState<String?>,
    id: String,
) {
    // Both the screen state and the session are updated, so the choice also sets the starting
    // family on the next entry.
    currentId.value = id
    app.session.currentFamilyId = id
    // Map and history selections belong to the previous family's people, so they are cleared.
    mapSelectedId.value = null
    historyPersonId.value = null
}

/**
 * Wczytuje grupy [family] do [groups]. Rozmowy bezpośrednie trafiają do app.directGroupIds,
 * żeby ich powiadomienia nie dostawały dopisku "czat grupy".
 */
internal suspend fun reloadGroups(
    family: Family?,
    showError: (String) -> Unit,
    app: JestemApp,
    groups: MutableState<List<Group>>,
) {
    // With no family the list is emptied, and no request is made.
    if (family == null) {
        groups.value = emptyList()
        return
    }
    // On failure the previous groups and direct ids stay as they were.
    val loaded = attempt(showError) { app.api.groups(family.id) } ?: return
    // Direct ids are only added here, never removed, so ids from families shown earlier remain.
    app.directGroupIds = app.directGroupIds + loaded.filter { it.direct }.map { it.id }
    groups.value = loaded
}

/** Otwiera (lub zakłada) rozmowę bezpośrednią z [member] i przechodzi do niej. */
internal fun writeTo(
    family: Family,
    app: JestemApp,
    scope: CoroutineScope,
    showError: (String) -> Unit,
    onOpenChat: (ChatRef) -> Unit,
    busyState: MutableState<Boolean>,
    groupsState: MutableState<List<Group>>,
    member: Member,
) {
    // busy covers only the open request. Groups are reloaded before navigating, so the new direct
    // chat is already listed on return. On failure nothing is navigated.
    scope.launch {
        busyState.value = true
        val g = attempt(showError) { openDirectGroup(app, family, member) }
        busyState.value = false
        if (g == null) return@launch
        reloadGroups(family, showError, app, groupsState)
        onOpenChat(ChatRef(family.id, g.id))
    }
}

// Okna dialogowe ekranu głównego, według stanu [dialog].
@Composable
private fun HomeDialogHost(
    dialog: MutableState<HomeDialog?>,
    family: Family?,
    app: JestemApp,
    scope: CoroutineScope,
    showError: (String) -> Unit,
    onOpenChat: (ChatRef) -> Unit,
    currentId: MutableState<String?>,
    mapSelectedId: MutableState<String?>,
    historyPersonId: MutableState<String?>,
    tab: MutableState<Tab>,
    busy: MutableState<Boolean>,
    groups: MutableState<List<Group>>,
    sosRecipients: MutableState<List<String>?>,
    live: FamilyLive?,
) {
    // Captured here because the SOS work below runs outside composition and needs a Context.
    val context = LocalContext.current
    // Clearing the dialog state removes whichever dialog is shown.
    val close = { dialog.value = null }
    // Praca zlecona z okna: okno się zamyka, pasek postępu trwa do końca pracy.
    val work = { block: suspend () -> Unit ->
        dialog.value = null
        scope.launch {
            // The progress flag spans the whole block, including slow steps such as the SOS
            // location lookup.
            busy.value = true
            block()
            busy.value = false
        }
        Unit
    }
    // Everyone in the family except the current user, used for the new-chat and new-group lists.
    val others = family?.members.orEmpty().filter { it.userId != app.session.userId }
    // Each branch draws the dialog for one state. d is smart-cast, so ChooseRole and ShowCode can
    // read their own fields.
    when (val d = dialog.value) {
        null -> Unit
        // Creating the family is done in work, so this dialog closes before the request starts.
        HomeDialog.CreateFamily -> TextInputDialog(
            title = "Nowa rodzina",
            label = "Nazwa rodziny",
            confirmText = "Utwórz",
            onDismiss = close,
            onConfirm = { name ->
                work {
                    // The dialog state is passed in as well, so the creation step can open a
                    // follow-up dialog.
                    createFamilyAndOpen(
                        showError, app, name, currentId, mapSelectedId, historyPersonId, tab, dialog,
                    )
                }
            },
        )
        // The code entered is handed to joinFamily in work, which also switches the selection to
        // the joined family.
        HomeDialog.Join -> JoinDialog(
            onDismiss = close,
            onJoin = { code ->
                work { joinFamily(showError, app, code, currentId, mapSelectedId, historyPersonId, tab) }
            },
        )
        is HomeDialog.ChooseRole -> RoleDialog(
            onDismiss = close,
            onChosen = { role ->
                work {
                    // This works because work cleared the dialog before launching, so setting
                    // ShowCode here is not overwritten. On failure nothing is shown.
                    attempt(showError) { app.api.createInvite(d.familyId, role) }
                        ?.let { dialog.value = HomeDialog.ShowCode(it) }
                }
            },
        )
        is HomeDialog.ShowCode -> InviteCodeDialog(d.invite, onDismiss = close)
        // With no family, nothing is drawn although the state stays Share.
        HomeDialog.Share -> if (family != null) {
            ShareDialog(
                family = family,
                zones = live?.zones.orEmpty(),
                groups = groups.value,
                onDismiss = close,
                onMessage = showError,
                onOpenChat = onOpenChat,
            )
        }
        // A null recipient list is passed as it is, which the dialog shows as still loading.
        HomeDialog.Sos -> SosDialog(
            recipients = sosRecipients.value,
            onDismiss = close,
            onConfirm = {
                if (family != null) work {
                    // Bez zgody na lokalizację alarm idzie bez pozycji.
                    val location = currentLocation(context)
                    // The location lookup can wait about 30 s on the precise path, and busy stays
                    // set for that time. The notice reports how many people the alarm reached.
                    attempt(showError) { SosRequest(app, family, location, context).run() }
                        ?.let { showError("Alarm SOS wysłany (${peopleCount(it.sentTo.size)})") }
                }
            },
        )
        // onWrite closes this dialog before writeTo starts, so the progress flag shows without a
        // dialog over it.
        HomeDialog.NewChat -> NewChatDialog(
            members = others,
            onDismiss = close,
            onWrite = { member ->
                close()
                if (family != null) writeTo(family, app, scope, showError, onOpenChat, busy, groups, member)
            },
            onCreateGroup = { dialog.value = HomeDialog.CreateGroup },
        )
        // Only the other members can be picked, and a group name is asked for.
        HomeDialog.CreateGroup -> MemberPickerDialog(
            title = "Nowa grupa",
            candidates = others,
            askName = true,
            confirmText = "Utwórz",
            onDismiss = close,
            onConfirm = { name, chosen ->
                if (family != null) work {
                    createGroupAndOpen(showError, onOpenChat, family, app, name, chosen, family, groups)
                }
            },
        )
    }
}

// Nowy czat: dotknięcie osoby otwiera rozmowę z nią, "Nowa grupa" — wybór kilku osób i nazwy.
@Composable
private fun NewChatDialog(
    members: List<Member>,
    onDismiss: () -> Unit,
    onWrite: (Member) -> Unit,
    onCreateGroup: () -> Unit,
) {
    // The new-chat dialog lists the other members; tapping one calls onWrite with that member.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Nowy czat") },
        text = {
            if (members.isEmpty()) {
                // With nobody else in the family, a notice replaces the list and the group button
                // is disabled.
                Text("Nie ma tu nikogo więcej do dodania.", style = MaterialTheme.typography.bodyMedium)
            } else {
                // The list scrolls within 360 dp, so a large family does not push the buttons off
                // screen.
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Keyed by userId, so each member's row keeps its identity when the list
                    // changes.
                    items(members, key = { it.userId }) { m ->
                        Row(
                            Modifier.fillMaxWidth().clickable { onWrite(m) }.padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) { NewChatMemberRow(m) }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onCreateGroup, enabled = members.isNotEmpty()) { Text("Nowa grupa") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Anuluj") } },
    )
}
