package pl.selrobex.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import pl.selrobex.data.ChatRef
import pl.selrobex.data.Family
import pl.selrobex.data.Group
import pl.selrobex.data.Me
import pl.selrobex.data.Zone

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
    onEditZone: (Zone, Boolean) -> Unit,
    onCreateGroup: () -> Unit,
    onOpenChat: (ChatRef) -> Unit,
    onLogout: () -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(enabled = false, onBack = onBack)
    val snackbarHostState = remember { SnackbarHostState() }
    var message by remember { mutableStateOf<String?>(null) }
    // Remembered so the setter keeps one identity across recompositions instead of a new lambda
    // being passed down each time.
    val setMessage: (String) -> Unit = remember {
        { value -> message = value }
    }

    // Shows each new message once, then clears it.
    LaunchedEffect(message) {
        // showSnackbar suspends until the snackbar is dismissed or times out. Clearing afterwards
        // reruns the effect with null, which does nothing, and lets the same text be shown again
        // later. A different message set while one is showing restarts the effect and cancels the
        // current snackbar.
        message?.let {
            snackbarHostState.showSnackbar(it)
            message = null
        }
    }

    // Surface supplies the page background behind the scaffold.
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

/**
 * CenterAlignedTopAppBar is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun topBarContent(page: MenuPage, onBack: () -> Unit) {
    CenterAlignedTopAppBar(
        title = { Text(page.title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // "Wstecz" is the accessibility description for the back arrow.
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Wstecz")
            }
        },
    )
}

@Composable
private fun snackbarContent(snackbarHostState: SnackbarHostState) {
    SnackbarHost(snackbarHostState)
}
