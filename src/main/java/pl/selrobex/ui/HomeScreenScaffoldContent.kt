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
 */
internal class HomeScreenScaffoldContent(
    private val family: Family?,
    private val families: State<List<Family>>,
    private val scope: CoroutineScope,
    private val drawer: DrawerState,
    private val app: JestemApp,
    private val sosRecipients: MutableState<List<String>>,
    private val dialog: MutableState<HomeDialog>,
    private val showError: (String) -> Unit,
    private val tab: MutableState<Tab>,
    private val unreadChats: Int,
    private val snackbar: SnackbarHostState,
    private val onLoggedOut: () -> Unit,
    private val live: FamilyLive?,
    private val mapSelectedId: MutableState<String?>,
    private val onOpenChat: (ChatRef) -> Unit,
    private val historyPersonId: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val groups: MutableState<List<Group>>,
) : @Composable () -> Unit {
    /**
     * family, unreadChats and live are plain values fixed when this object is built; only the
     * MutableState fields reflect later changes.
     */
    @Composable
    override fun invoke() {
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
                HomeScreenBottomBar(
                    family = family,
                    tab = tab,
                    unreadChats = unreadChats,
                )
            },
            snackbarHost = {
                HomeScreenSnackbarHost(snackbar)
            },
            floatingActionButton = {
                HomeScreenFloatingButton(
                    family = family,
                    tab = tab,
                    dialog = dialog,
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
}
