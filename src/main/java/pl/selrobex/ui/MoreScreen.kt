/*
 * Draws the sub-pages of the app's menu: account, zones, sharing, family and group management,
 * settings, help and about. MenuPageScreen wraps one page in a scaffold with a back arrow and a
 * snackbar, and bodyContent picks the page composable for the given MenuPage. Pages call the
 * backend through app.api and store any returned profile with app.updateMe. They report outcomes
 * through a String callback that MenuPageScreen turns into a snackbar. Each request follows the
 * same order: set a busy flag, await the call, then clear the flag. While the flag is set, the
 * page's buttons are disabled or a progress bar is shown.
 */
package pl.selrobex.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pl.selrobex.JestemApp
import pl.selrobex.app
import pl.selrobex.data.ChatRef
import pl.selrobex.data.Family
import pl.selrobex.data.Group
import pl.selrobex.data.Me
import pl.selrobex.data.RtEvent
import pl.selrobex.data.SosContact
import pl.selrobex.data.Zone
import pl.selrobex.location.LocationService

// ── Kontener podstrony (scaffold + tytuł + tło). ─────────────────────────

@Composable
fun MenuPageScreen(
    page: MenuPage,
    me: Me?,
    families: List<Family>,
    current: Family,
    groups: List<Group>,
    onSelectFamily: (String) -> Unit,
    onCreateFamily: () -> Unit,
    onJoin: () -> Unit,
    onInvite: () -> Unit,
    onEditZone: (Zone?, Boolean) -> Unit,
    onCreateGroup: () -> Unit,
    onOpenChat: (ChatRef) -> Unit,
    onLogout: () -> Unit,
    onBack: () -> Unit,
) {
    // The system back gesture calls onBack, so it leaves this page the same way as the arrow in
    // the top bar.
    BackHandler(onBack = onBack)
    val snackbarHostState = remember { SnackbarHostState() }
    var message by remember { mutableStateOf<String?>(null) }
    // Remembered once, so every recomposition hands the pages the same callback instance. Calling
    // it only sets message, which the effect below consumes.
    val setMessage: (String) -> Unit = remember {
        { value -> message = value }
    }

    // Shows each new message once, then clears it.
    LaunchedEffect(message) {
        // A new text changes the key and restarts this effect, which cancels the wait on any
        // snackbar still showing. Posting the same text as the pending one changes nothing, so it
        // is not shown twice.
        message?.let {
            snackbarHostState.showSnackbar(it)
            // Resetting to null means a later message with identical text still counts as a change
            // and shows again. The restart this causes runs with null and does nothing.
            message = null
        }
    }

    // The Surface paints the theme background behind the whole scaffold, including its bars.
    Surface(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                topBarContent(page, onBack)
            },
            snackbarHost = { snackbarContent(snackbarHostState) },
        ) { innerPadding ->
            bodyContent(
                innerPadding = innerPadding,
                page = page,
                me = me,
                onLogout = onLogout,
                onEditZone = onEditZone,
                families = families,
                current = current,
                groups = groups,
                onSelectFamily = onSelectFamily,
                onCreateFamily = onCreateFamily,
                onJoin = onJoin,
                onInvite = onInvite,
                onCreateGroup = onCreateGroup,
                onOpenChat = onOpenChat,
                setMessage = setMessage,
            )
        }
    }
}

/** The body of a menu page, scrolled as a whole (the pages have no scrolling of their own). */
@Composable
private fun bodyContent(
    innerPadding: PaddingValues,
    page: MenuPage,
    me: Me?,
    onLogout: () -> Unit,
    onEditZone: (Zone?, Boolean) -> Unit,
    families: List<Family>,
    current: Family,
    groups: List<Group>,
    onSelectFamily: (String) -> Unit,
    onCreateFamily: () -> Unit,
    onJoin: () -> Unit,
    onInvite: () -> Unit,
    onCreateGroup: () -> Unit,
    onOpenChat: (ChatRef) -> Unit,
    setMessage: (String) -> Unit,
) {
    // Modifier order matters here. innerPadding is applied first, so content starts below the top
    // bar. The scroll follows, so the 16/8 dp padding after it lies inside the scrolled content
    // and scrolls with it.
    Column(
        Modifier
            .padding(innerPadding)
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        when (page) {
            MenuPage.Account -> AccountPage(me, setMessage, onLogout)
            MenuPage.Zones -> ZonesPage(me, onEditZone)
            // With no signed-in user, the sharing page stays empty.
            MenuPage.Sharing -> if (me != null) SharingSettings(me, setMessage)
            // "Pokaż kod" and the parent's "Dodaj dziecko" both start an invite (the role is chosen
            // in its dialog).
            MenuPage.Families -> GroupsPage(
                families, current, groups, onSelectFamily,
                onFirstAction = onInvite, onSecondAction = onJoin, onParentAction = onInvite,
                onCreateGroup = onCreateGroup, onGroupChat = onOpenChat, onError = setMessage,
            )
            // Settings also receives a null user; it then shows only the theme selector.
            MenuPage.Settings -> SettingsPage(me, setMessage)
            MenuPage.Help -> HelpPage()
            MenuPage.About -> AboutPage()
        }
    }
}

/**
 * The opt-in is needed because CenterAlignedTopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun topBarContent(page: MenuPage, onBack: () -> Unit) {
    CenterAlignedTopAppBar(
        title = { Text(page.title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // The second argument is the icon's content description, read out by accessibility
                // services.
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Wstecz")
            }
        },
    )
}

@Composable
private fun snackbarContent(snackbarHostState: SnackbarHostState) {
    SnackbarHost(snackbarHostState)
}

/** Nagłówek sekcji na podstronie menu. */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier gets this padding added after its own. For example,
    // Modifier.padding(top = 12.dp) from PermissionSettings gives 12 + 8 = 20 dp above the text.
    Text(
        text,
        modifier.padding(top = 8.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun AccountPage(user: Me?, onResult: (String) -> Unit, onLogout: () -> Unit) {
    // The context is kept because the picker, the FileProvider and the upload helper all need it.
    val context = LocalContext.current
    val app = context.app
    val scope = rememberCoroutineScope()
    // With no user, nothing is drawn and none of the launchers below are registered.
    user ?: return
    // Keyed on the stored display name, so after a successful save or an outside change the field
    // resets to the new value. Any text typed but not saved is then lost.
    val name = remember(user.displayName) { mutableStateOf(user.displayName) }
    // This one flag is shared with accountPageUploadFrom. The gallery, camera, delete and save
    // actions all set it, and all their buttons check it.
    val busy = remember { mutableStateOf(false) }

    // Only images can be picked. A null uri means the picker was cancelled and nothing is
    // uploaded.
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        if (uri != null) accountPageUploadFrom(scope, context, onResult, busy, app, uri)
    }

    // One fixed cache path is reused, so each new shot overwrites the previous one.
    val cacheFile = remember { File(context.cacheDir, "photos/camera.jpg") }
    val photoUri = remember {
        // getUriForFile throws unless a FileProvider with exactly this authority is registered and
        // configured to cover this cache path.
        FileProvider.getUriForFile(context, "${context.packageName}.files", cacheFile)
    }
    // The camera contract reports false when the user backs out without taking a photo. The file
    // is then left as it was and nothing is sent.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (!ok) return@rememberLauncherForActivityResult
        accountPageUploadFrom(scope, context, onResult, busy, app, photoUri)
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The bar shows during any of the four requests this page can run.
        if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(user.displayName, user.id, 88.dp)
            Column(Modifier.padding(start = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Zdjęcie profilowe", style = MaterialTheme.typography.titleSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(
                        onClick = {
                            pickLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                        enabled = !busy.value
                    ) { Text("Z galerii") }
                    OutlinedButton(
                        onClick = {
                            // The camera app writes into the cache file, so its folder has to exist.
                            cacheFile.parentFile?.mkdirs()
                            cameraLauncher.launch(photoUri)
                        },
                        enabled = !busy.value
                    ) { Text("Aparat") }
                }
                // The remove option appears only when the profile has an avatar time set.
                if (user.avatarAt != null) {
                    TextButton(
                        onClick = {
                            scope.launch {
                                // Busy disables every button so requests cannot overlap.
                                busy.value = true
                                // On success the server returns the updated profile, which
                                // replaces the stored one. A failure without a message falls back
                                // to the fixed Polish text.
                                runCatching { app.api.deleteAvatar() }
                                    .onSuccess { app.updateMe(it); onResult("Zdjęcie usunięte.") }
                                    .onFailure { onResult(it.message ?: "Nie udało się usunąć") }
                                // Cleared after either outcome, so a failed request does not leave
                                // the buttons disabled.
                                busy.value = false
                            }
                        },
                        enabled = !busy.value,
                        contentPadding = PaddingValues(0.dp)
                    ) { Text("Usuń zdjęcie") }
                }
            }
        }

        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it.take(40) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nazwa wyświetlana") },
            supportingText = { Text("Login: ${user.username}") },
            singleLine = true
        )
        // The comparison uses the trimmed text. With "Ala" stored, typing "Ala " keeps the button
        // hidden, and typing only spaces hides it as well.
        if (name.value.trim() != user.displayName && name.value.isNotBlank()) {
            FilledTonalButton(
                onClick = {
                    scope.launch {
                        busy.value = true
                        // The name is sent trimmed, matching the check above.
                        runCatching { app.api.updateProfile(name.value.trim()) }
                            .onSuccess { app.updateMe(it); onResult("Zapisano.") }
                            .onFailure { onResult(it.message ?: "Nie udało się zapisać") }
                        busy.value = false
                    }
                },
                enabled = !busy.value
            ) { Text("Zapisz nazwę") }
        }

        // Logout is only delegated to the caller. This page clears no state itself.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        TextButton(
            onClick = onLogout,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
        ) { Text("Wyloguj") }
    }
}

/**
 * Turns the picked or shot photo into a JPEG, uploads it as the avatar and stores the returned
 * profile; the families are read again so the new photo shows wherever this user appears.
 */
private fun accountPageUploadFrom(
    scope: CoroutineScope,
    context: Context,
    onResult: (String) -> Unit,
    busy: MutableState<Boolean>,
    app: JestemApp,
    uri: Uri,
) {
    // The coroutine runs in the page's scope, so leaving the page cancels any upload still in
    // progress.
    scope.launch {
        setBusy(busy, true)
        // A null result means the picked or shot image could not be turned into a file. In that
        // case no request is made.
        val file = prepareChatPhoto(app, uri)
        if (file == null) {
            onResult("Nie udało się odczytać zdjęcia")
        } else {
            // The profile is stored only when attempt yields a value. A failed upload leaves the
            // stored profile unchanged.
            attempt(onResult) { uploadAvatarRequest(app, file) }?.let { app.updateMe(it) }
            // The prepared file is deleted whether or not the upload succeeded.
            file.delete()
            // The families are reloaded even after a failed upload.
            attempt(onResult) { refreshAfterUpload(app) }
        }
        // Busy is cleared on both paths, including when the photo could not be read.
        setBusy(busy, false)
    }
}

/** Strefy użytkownika — prosty ekran list z dotknięciem do edycji. */
@Composable
private fun ZonesPage(me: Me?, onEditZone: (Zone?, core: Boolean) -> Unit) {
    val app = LocalContext.current.app
    val id = me?.id
    val zones = remember { mutableStateOf<List<Zone>?>(null) }
    // Keyed on Unit, so it runs once while the page is shown. collect never returns, so the first
    // load and the live listener share one coroutine, which ends when the page leaves the
    // composition.
    LaunchedEffect(Unit) {
        // A failed first load leaves the value null rather than an empty list.
        zones.value = runCatching { app.api.myZones() }.getOrNull()
        // Strefy mogą zmieniać się na żywo.
        app.realtime.events.collect {
            // A null `id` accepts live zone events for every user. The event names only the owner,
            // so the list is read again; a failed read keeps the list shown so far.
            if (it is RtEvent.ZonesChanged && (id == null || it.userId == id)) {
                zones.value = runCatching { app.api.myZones() }.getOrNull() ?: zones.value
            }
        }
    }
    // An empty list stands in while loading, so the loop below draws no rows until data arrives.
    val list = zones.value ?: emptyList()

    Column {
        Text(
            "Miejsca takie jak dom, szkoła czy praca. Widzą je osoby, którym pokazujesz swoją lokalizację.",
            modifier = Modifier.padding(vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Null means still loading or the fetch failed; the bar stays until a live event reads the
        // list again.
        if (zones.value == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        list.forEach { zone ->
            ListRow(onClick = { onEditZone(zone, zone.isHome) }) {
                Icon(
                    if (zone.isHome) Icons.Outlined.Home else Icons.Outlined.LocationOn,
                    null, tint = MaterialTheme.colorScheme.primary
                )
                Text(zone.name, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
                // formatRadius receives the radius in metres, as stored in radiusM.
                Text(formatRadius(zone.radiusM), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
        Row(modifier = Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // While the list is still null the home button stays hidden, so it never appears
            // before zones have loaded. Once any zone is marked home it disappears.
            if (zones.value != null && list.none { it.isHome }) {
                FilledTonalButton(onClick = { onEditZone(null, true) }) {
                    Icon(Icons.Outlined.Home, null, modifier = Modifier.size(18.dp))
                    Text("Dodaj dom", modifier = Modifier.padding(start = 6.dp))
                }
            }
            // A null zone with core false asks the editor for a new ordinary zone.
            OutlinedButton(onClick = { onEditZone(null, false) }) {
                Icon(Icons.Outlined.LocationOn, null, modifier = Modifier.size(18.dp))
                Text("Dodaj strefę", modifier = Modifier.padding(start = 6.dp))
            }
        }
    }
}

/** Karta ustawień udostępniania. */
@Composable
private fun SharingSettings(me: Me, onError: (String) -> Unit) {
    val app = LocalContext.current.app
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // If location access is refused, this callback shows an explanation through onError.
    val access = rememberLocationAccess { onError("Bez dostępu do lokalizacji nie da się jej udostępnić") }

    // A local helper shared by the pause and enable buttons. It keeps busy set until
    // app.setSharing returns, and both buttons read that flag.
    fun set(sharing: Boolean) = scope.launch {
        busy = true
        attempt(onError) { app.setSharing(sharing) }
        busy = false
    }

    SectionTitle("Udostępnianie lokalizacji")
    Text(
        when {
            // The locked state is checked first, so a child's text ignores the sharing flag.
            me.sharingLocked -> "Jako dziecko w rodzinie zawsze udostępniasz lokalizację rodzicom."
            me.sharing -> "Włączone."
            else -> "Wstrzymane. Bliscy widzą Twoją ostatnią pozycję sprzed wstrzymania."
        },
        style = MaterialTheme.typography.bodyMedium,
    )
    // For a locked account none of the controls below are shown, including the trip row.
    if (!me.sharingLocked) {
        if (me.sharing) {
            OutlinedButton(onClick = { set(false) }, enabled = !busy) { Text("Wstrzymaj teraz") }
        } else {
            // Enabling goes through access.request with set(true) as the step to run once access
            // is in place. Pausing needs no permission and calls set directly.
            FilledTonalButton(onClick = { access.request { set(true) } }, enabled = !busy) { Text("Włącz udostępnianie") }
        }
        // The trip row appears only when the profile carries an active trip.
        me.trip?.let { trip ->
            Text(
                "W drodze do: ${trip.name}",
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(
                onClick = {
                    scope.launch {
                        busy = true
                        // Ending the trip uses the same busy flag, so the sharing buttons are
                        // disabled meanwhile.
                        attempt(onError) { app.endTrip() }
                        busy = false
                    }
                },
                enabled = !busy,
            ) { Text("Dojechałem/-am do domu") }
        }
    }
}

// This part of the MoreScreen file builds the phone permission settings section:
// it reads the current grants, refreshes them when the screen resumes, and
// draws one row per permission with a button to grant it or open settings.

@Composable
private fun PermissionSettings(me: Me) {
    val context = LocalContext.current
    // Holds four booleans in the order listed by permissionSettingsRead: precise location,
    // background location, notifications, and battery-optimisation exemption.
    val state = remember { mutableStateOf(permissionSettingsRead(context)) }

    // Po powrocie z ustawień systemowych uprawnienia mogły się zmienić
    LifecycleResumeEffect(Unit) {
        // Runs on every resume, so grants changed in the system settings show as soon as the user
        // comes back. The dispose block is required by LifecycleResumeEffect and has nothing to
        // undo.
        state.value = permissionSettingsRead(context)
        onPauseOrDispose {}
    }

    // None of the three launchers reads the returned grant result. Each one reads all four states
    // again, which also catches side effects such as fine location being downgraded to coarse.
    val precise = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { state.value = permissionSettingsRead(context) }

    val background = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { state.value = permissionSettingsRead(context) }

    val notifications = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { state.value = permissionSettingsRead(context) }

    SectionTitle("Uprawnienia telefonu", Modifier.padding(top = 12.dp))

    PermissionRow(
        "Dokładna lokalizacja (GPS)",
        state.value[0]
    ) {
        // Fine and coarse location are requested together, as Android 12 and later expect when
        // asking for precise location.
        precise.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }

    PermissionRow("Lokalizacja także w tle", state.value[1]) {
        // Background location can only be granted after foreground location, so while precise is
        // missing this row asks for that first.
        if (!state.value[0]) {
            precise.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        } else if (Build.VERSION.SDK_INT >= 29) {
            // Below API 29 nothing is launched. permissionSettingsRead reports background location
            // as granted there, so this button is not shown anyway.
            background.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
    }

    PermissionRow("Powiadomienia", state.value[2]) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. On older systems
        // notifications can be turned back on only in the app's settings page.
        if (Build.VERSION.SDK_INT >= 33) {
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            permissionSettingsAppSettings(context)
        }
    }

    PermissionRow("Bez oszczędzania baterii", state.value[3]) {
        // This opens the system list of battery-optimisation exemptions and returns no result. The
        // resume effect picks up any change when the user comes back.
        context.startActivity(
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        )
    }

    // The warning appears only while sharing is on and at least one of the four states is false.
    if (me.sharing && !state.value.all { it }) {
        Text(
            "Bez tych zgód telefon może wstrzymywać lokalizację lub " +
                "powiadomienia, gdy aplikacja jest zamknięta.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    // Otwiera systemową stronę ustawień aplikacji
    TextButton(
        onClick = { permissionSettingsAppSettings(context) },
        contentPadding = PaddingValues(0.dp)
    ) { Text("Wszystkie uprawnienia w ustawieniach systemowych") }
}

/** Kolejność musi pasować do wierszy w PermissionSettings. */
private fun permissionSettingsRead(context: Context): List<Boolean> = listOf(
    LocationService.hasPrecisePermission(context),
    Build.VERSION.SDK_INT < 29 || LocationService.hasBackgroundPermission(context),
    NotificationManagerCompat.from(context).areNotificationsEnabled(),
    (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .isIgnoringBatteryOptimizations(context.packageName)
)

/**
 * The package: URI opens the details page of this app rather than the general settings list.
 */
private fun permissionSettingsAppSettings(context: Context) {
    context.startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null)
        )
    )
}

@Composable
private fun PermissionRow(label: String, granted: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
    verticalAlignment = Alignment.CenterVertically
    ) {
        // Granted rows show a tick in Brand.online; missing ones show an exclamation mark in
        // Brand.stale.
        Text(
            if (granted) "✓" else "!",
            color = if (granted) Brand.online else Brand.stale,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(end = 12.dp)
        )
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // The grant button appears only for missing permissions, so granted rows have nothing to
        // tap.
        if (!granted) {
            TextButton(onClick = onClick) { Text("Nadaj") }
        }
    }
}

@Composable
fun HelpPage() {
    // A fixed list of title-to-body pairs, drawn in this order. Adding a pair adds a section with
    // no other change.
    val sections = listOf(
        "Kwadrat u góry ekranu" to
            "Zielony – udostępniasz lokalizację albo trasę do celu. Szary – wyłączona. Pomarańczowy – telefon nie daje dostępu do lokalizacji. Stuknij, aby włączyć lub wyłączyć udostępnianie albo wybrać cel.",
        "Do celu" to
            "Wybierz strefę lub wpisz adres, a potem osobę lub grupę. W tym czacie widać mapę z trasą, odległość i czas dotarcia, a rozmowa toczy się dalej pod mapą. Po dotarciu trasa znika, a czat dostaje wiadomość „Jestem na miejscu”.",
        "Znaczek przy osobie" to
            "Zielony – pozycja z ostatnich 30 minut. Pomarańczowy – starsza pozycja. Szary – udostępnianie wstrzymane (widać ostatnią pozycję) lub brak pozycji.",
        "Mapa" to
            "Pod mapą są wszystkie osoby. Stuknij osobę, aby zobaczyć jej kartę: napisz prywatnie albo obejrzyj historię tras.",
        "Czaty" to
            "Grupy i czat całej rodziny mają podświetlone tło, rozmowy prywatne – zwykłe. Przyciskiem + w czacie wyślesz zdjęcie, film lub wiadomość głosową.",
        "SOS" to
            "Wysyła alarm z pozycją, godziną i stanem baterii osobom wybranym w Ustawieniach → Kto dostaje SOS. Przychodzi zawsze, także przy otwartym czacie.",
        "Historia" to
            "Trasy Twoje i osób, które udostępniają lokalizację: dziś, wczoraj albo wybrany dzień z ostatnich 30 dni.",
        "Bateria" to
            "Lokalizacja pochodzi tylko z GPS. Gdy telefon leży, GPS sprawdza pozycję mniej więcej co 15 minut; w ruchu co minutę.",
        "Udostępnianie lokalizacji" to
            "Możesz ukryć się przed wybranymi osobami – nadal będziecie pisać. Dzieci zawsze pokazują lokalizację rodzicom. Kto dostaje Twój SOS, wybierasz w Ustawieniach.",
        "Zarządzanie grupami" to
            "Twoje grupy: usuwasz je, usuwasz z nich osoby, dodajesz kogoś z rodziny albo zapraszasz nową osobę kodem.",
    )
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each Pair is destructured into its heading and its paragraph.
        sections.forEach { (title, body) ->
            SectionTitle(title)
            Text(body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun AboutPage() {
    val context = LocalContext.current
    val app = context.app
    // Installed version name, or "?" when it can't be read
    val version = remember {
        // getPackageInfo with int flags is deprecated from API 33, hence the suppression. A thrown
        // error or a null versionName both end as "?".
        runCatching {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "?"
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        BrandLogo(88.dp)
        Text("Daj znać! $version", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        Text(
            "Daj znać! – rodzinny komunikator z lokalizacją. Dane zostają na prywatnym serwerze rodziny.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        SectionTitle("Serwer")
        // Shows the server address stored in the session, so the user can see which server the app
        // talks to.
        Text(app.session.baseUrl, style = MaterialTheme.typography.bodyMedium)
        Text("Mapy © OpenStreetMap, OpenFreeMap", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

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
    onError: (String) -> Unit
) {
    val context = LocalContext.current
    val app = context.app
    val scope = rememberCoroutineScope()
    // The session user id decides which groups count as this user's own and which member row is
    // marked "(Ty)".
    val userId = app.session.userId
    // Holds the id of the single expanded group. Expanding another group collapses the previous
    // one.
    var openGroup by remember { mutableStateOf<String?>(null) }
    // Decides which dialog is open below. Null means none.
    var action by remember { mutableStateOf<GroupAction?>(null) }
    // kept as a state object so that act() can toggle it while an operation runs
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    // Parent rights are checked against the role string of the current family only.
    val isCurrentParent = current.myRole == "parent"
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        SectionTitle("Rodzina")
        for (family in families) {
            ListRow(onClick = { onFamilyClick(family.id) }) {
                // onClick is null, so the radio button is only an indicator and the row handles
                // the tap.
                RadioButton(selected = family.id == current.id, onClick = null)
                Column(Modifier.padding(start = 12.dp)) {
                    Text(family.name, style = MaterialTheme.typography.titleSmall)
                    Text(roleName(family.myRole) + " · " + peopleCount(family.members.size),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only parents of the current family get the add-child button. It runs the same invite
            // callback as "Pokaż kod".
            if (isCurrentParent) FilledTonalButton(onParentAction) { Text("Dodaj dziecko") }
            OutlinedButton(onFirstAction) { Text("Pokaż kod") }
            OutlinedButton(onSecondAction) { Text("Dołącz") }
        }

        SectionTitle("Moje grupy", Modifier.padding(top = 12.dp))
        // Direct chats and groups made by other users are left out, so the list holds only group
        // chats this user created.
        val myGroups = groups.filter { !it.direct && it.createdBy == userId }
        for (group in myGroups) {
            val isOpen = openGroup == group.id
            // A tap on the open group closes it; a tap on any other group opens that one instead.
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
                            // The user gets no remove button on their own row.
                            if (id != userId) TextButton(onClick = {
                                act(scope, onError, busyState) { groupMemberAction(app, group, id) }
                            }, enabled = !busy) { Text("Usuń") }
                        }
                    }
                    Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton({ action = GroupAction.Add(group) }, enabled = !busy) { Text("Dodaj") }
                        // Group invite codes are offered only to parents of the current family.
                        if (isCurrentParent) FilledTonalButton({ action = GroupAction.Invite(group) }, enabled = !busy) { Text("Kod") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The chat opens under the current family's id together with the group id.
                        TextButton({ onGroupChat(ChatRef(current.id, group.id)) }) { Text("Czat") }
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

    // Each dialog sets action to null before its request starts, so it closes at once. A
    // successful invite then reopens the dialog as Code with the new invite, while a failed one
    // leaves no dialog open. Confirming a delete also collapses the expanded group.
    when (val pending = action) {
        is GroupAction.Add -> {
            // Only current family members not already in the group are offered. If everyone is in
            // it, the picker gets an empty list.
            val candidates = current.members.filter { !pending.group.memberIds.contains(it.userId) }
            MemberPickerDialog("Dodaj do grupy ${pending.group.name}", candidates, false, confirmText = "Dodaj", onDismiss = { action = null }) { _, ids ->
                action = null
                // Confirming with nothing chosen closes the dialog without sending a request.
                if (ids.isNotEmpty()) act(scope, onError, busyState) { addMembersAction(app, pending, ids) }
            }
        }
        is GroupAction.Invite -> RoleDialog(onDismiss = { action = null }) { role ->
            action = null
            // The new code shows in its own dialog.
            act(scope, onError, busyState) { action = GroupAction.Code(inviteAction(app, pending, role)) }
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
        // With no pending action, nothing extra is drawn.
        null -> Unit
    }
}

/**
 * Removes one member from the group on the server. The UI shows the change only when groups arrive
 * again from the caller.
 */
private suspend fun groupMemberAction(app: JestemApp, group: Group, userId: String) =
    app.api.removeGroupMember(group.id, userId)

/**
 * All chosen ids go to the server in one call.
 */
private suspend fun addMembersAction(app: JestemApp, action: GroupAction.Add, userIds: List<String>) =
    app.api.addGroupMembers(action.group.id, userIds)

/**
 * The role chosen in RoleDialog is passed through unchanged, and the created invite is returned
 * for the Code dialog.
 */
private suspend fun inviteAction(app: JestemApp, action: GroupAction.Invite, role: String): pl.selrobex.data.Invite =
    app.api.createGroupInvite(action.group.id, role)

private suspend fun deleteGroupAction(app: JestemApp, action: GroupAction.Delete) =
    app.api.deleteGroup(action.group.id)

internal fun readText(state: MutableState<String>): String = state.value

private fun readAction(state: MutableState<GroupAction?>): GroupAction? = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

/**
 * Shared by act and accountPageUploadFrom to set the flag from inside their coroutines.
 */
fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Runs a backend action with the busy flag set; errors are passed to [onError]. */
private fun act(
    scope: CoroutineScope,
    onError: (String) -> Unit,
    busy: MutableState<Boolean>,
    block: suspend () -> Unit,
): Job =
    scope.launch {
        // Busy is cleared only after attempt returns, so it stays set for the whole request
        // whatever its outcome.
        setBusy(busy, true)
        attempt(onError) { block() }
        setBusy(busy, false)
    }

/** Opens the given family. */
private fun openFamily(onOpen: (String) -> Unit, family: Family) {
    onOpen(family.id)
}

/** Opens the chat of a group inside its family. */
private fun openGroup(onOpen: (ChatRef) -> Unit, family: Family, group: Group) {
    onOpen(ChatRef(family.id, group.id))
}

/** Sharing, permission and SOS settings of the signed-in user, plus the theme selector. */
@Composable
internal fun SettingsPage(me: Me?, onError: (String) -> Unit) {
    val app = LocalContext.current.app
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Sharing, permissions and SOS need the user's profile and are left out without one. The
        // theme selector always shows.
        if (me != null) {
            SharingSettings(me, onError)
            PermissionSettings(me)
            SosSettings(onError)
        }
        SectionTitle("Wygląd aplikacji")
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // The segments follow the order of ThemeMode.entries. itemShape uses the index and
            // count to round only the outer corners of the first and last segment.
            ThemeMode.entries.forEachIndexed { idx, mode ->
                SegmentedButton(
                    selected = ThemeSettings.mode == mode,
                    onClick = { ThemeSettings.set(app.session, mode) },
                    shape = SegmentedButtonDefaults.itemShape(idx, ThemeMode.entries.size),
                ) { Text(mode.label) }
            }
        }
    }
}

@Composable
fun SosSettings(onError: (String) -> Unit) {
    val context = LocalContext.current
    val app = context.app
    val scope = rememberCoroutineScope()
    // Null means the contacts are still loading, and the progress bar below shows.
    var contacts by remember { mutableStateOf<List<SosContact>?>(null) }
    var sending by remember { mutableStateOf(false) }

    // When attempt yields null, the list becomes empty. A failed load therefore shows the "nobody
    // else" text instead of an endless progress bar.
    LaunchedEffect(Unit) { contacts = attempt(onError) { loadSosContacts(app) } ?: emptyList() }

    SectionTitle("Kto dostaje SOS", Modifier.padding(top = 16.dp))
    Text(
        "Wybrane osoby dostaną alarm z Twoją pozycją, godziną i stanem baterii.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    val list = contacts
    if (list == null) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    } else if (list.isEmpty()) {
        Text("W Twoich rodzinach nie ma jeszcze nikogo innego.", style = MaterialTheme.typography.bodyMedium)
    } else {
        list.forEach { contact ->
            ListRow(
                onClick = if (sending) {
                    null
                } else {
                    {
                        // Toggle this contact and keep the ids of everyone still chosen
                        val chosen =
                            list.filter { if (it.userId == contact.userId) !it.chosen else it.chosen }
                                .map { it.userId }
                        scope.launch {
                            sending = true
                            // The server's reply replaces the list, so the checkboxes show what
                            // was actually saved. After a failure the old list stays.
                            attempt(onError) { app.api.setSosContacts(chosen) }?.let { contacts = it }
                            sending = false
                        }
                    }
                },
            ) {
                // onCheckedChange is null, so the checkbox only displays the state and the row
                // handles the tap.
                Checkbox(checked = contact.chosen, onCheckedChange = null)
                Avatar(contact.displayName, contact.userId, 32.dp, Modifier.padding(start = 8.dp))
                Text(contact.displayName, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(start = 12.dp))
            }
        }
    }
    // The warning needs a loaded, non-empty list in which no contact is chosen.
    if (list != null && list.isNotEmpty() && list.none { it.chosen }) {
        Text(
            "Nikt nie jest wybrany – SOS nie zostanie wysłany.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
    }
}
