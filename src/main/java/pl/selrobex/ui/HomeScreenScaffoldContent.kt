package pl.selrobex.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import pl.selrobex.JestemApp
import pl.selrobex.data.ChatRef
import pl.selrobex.data.Family
import pl.selrobex.data.Group

/**
 * Wires shared screen state into the Scaffold slots. The same tab and dialog holders go to several
 * slots, so a change made in the bottom bar, FAB or top bar is seen by the body.
 *
 * family, unreadChats and live are plain values fixed when this lambda is built; only the
 * MutableState fields reflect later changes.
 */
internal fun HomeScreenScaffoldContent(
    family: Family?,
    families: State<List<Family>>,
    scope: CoroutineScope,
    drawer: DrawerState,
    app: JestemApp,
    sosRecipients: MutableState<List<String>?>,
    dialog: MutableState<HomeDialog?>,
    showError: (String) -> Unit,
    tab: MutableState<Tab>,
    unreadChats: Int,
    snackbar: SnackbarHostState,
    onLoggedOut: () -> Unit,
    live: FamilyLive?,
    mapSelectedId: MutableState<String?>,
    onOpenChat: (ChatRef) -> Unit,
    historyPersonId: MutableState<String?>,
    loading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    groups: MutableState<List<Group>>,
): @Composable () -> Unit = {
        // The Scaffold computes the inner padding from its bars and passes it to
        // HomeScreenPaddedContent.
        Scaffold(
            topBar = {
                HomeScreenTopBar(
                    family = family,
                    families = families,
                    scope = scope,
                    drawer = drawer,
                    app = app,
                    sosRecipients = sosRecipients,
                    dialog = dialog,
                    showError = showError,
                )
            },
            bottomBar = {
                HomeScreenNavigationBar(
                    family = family,
                    tabState = tab,
                    unreadChats = unreadChats,
                )
            },
            snackbarHost = {
                HomeScreenSnackbar(snackbar)
            },
            floatingActionButton = {
                HomeScreenFab(
                    family = family,
                    tabState = tab,
                    dialogState = dialog,
                )
            },
            content = HomeScreenPaddedContent(
                family = family,
                app = app,
                onLoggedOut = onLoggedOut,
                live = live,
                mapSelectedId = mapSelectedId,
                scope = scope,
                onOpenChat = onOpenChat,
                historyPersonId = historyPersonId,
                tab = tab,
                loading = loading,
                busy = busy,
                dialog = dialog,
                showError = showError,
                groups = groups,
            ),
        )
}
