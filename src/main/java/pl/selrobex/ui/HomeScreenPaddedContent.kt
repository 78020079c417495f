package pl.selrobex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pl.selrobex.JestemApp
import pl.selrobex.data.ChatRef
import pl.selrobex.data.Family
import pl.selrobex.data.Group

// Scaffold body: progress bar, then either the welcome screen (no family yet) or the selected tab.
internal class HomeScreenPaddedContent(
    private val family: Family?,
    private val app: JestemApp,
    private val onLoggedOut: () -> Unit,
    private val live: FamilyLive?,
    private val mapSelectedId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val onOpenChat: (ChatRef) -> Unit,
    private val historyPersonId: MutableState<String>,
    private val tab: MutableState<Tab>,
    private val loading: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val dialog: MutableState<HomeDialog>,
    private val showError: (String) -> Unit,
    private val groups: MutableState<List<Group>>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(pad: PaddingValues) {
        // Scaffold padding is applied, then consumed as insets, so children don't add the same
        // system-bar insets a second time.
        Column(Modifier.padding(pad).consumeWindowInsets(pad).fillMaxSize()) {
            // One bar covers both the initial load and user-started work such as a member refresh.
            if (loading.value || busy.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }

            if (family == null) {
                // While loading with no family, only the progress bar shows, so the welcome screen
                // never appears before families arrive.
                if (!loading.value) {
                    WelcomeContent(
                        onCreateFamily = { dialog.value = HomeDialog.CreateFamily },
                        onJoinFamily = { dialog.value = HomeDialog.Join },
                        onLogout = {
                            app.logout()
                            onLoggedOut()
                        },
                    )
                }
                // Leaves the Column lambda early; everything below relies on a non-null family.
                return@Column
            }

            // Tabs are only shown once the live family data is available.
            live?.let { fl ->
                when (tab.value) {
                    Tab.Map -> MapTab(
                        family = family,
                        live = fl,
                        selectedId = mapSelectedId.value,
                        onSelectMember = { mapSelectedId.value = it },
                        onRefreshMembers = {
                            scope.launch {
                                // busy is cleared at the end in every case, because each step
                                // catches its own failure instead of throwing.
                                busy.value = true
                                // Groups reload only after members reload succeeds; each failure
                                // is reported on its own.
                                runCatching { family.reloadMembers(app) }
                                    .onSuccess { runCatching { family.reloadGroups(app) }
                                        .onSuccess { gs -> groups.value = gs }
                                        .onFailure { showError(it.toUserMessage()) }
                                    }
                                    .onFailure { showError(it.toUserMessage()) }
                                // Chats reload whether or not the member and group steps failed.
                                runCatching { family.reloadChats(app, onOpenChat) }
                                    .onFailure { showError(it.toUserMessage()) }
                                busy.value = false
                            }
                        },
                        onOpenHistory = {
                            historyPersonId.value = it.userId
                            tab.value = Tab.History
                        },
                    )
                    // The preselected person comes from onOpenHistory on the map tab, or from a
                    // selection made here.
                    Tab.History -> HistoryTab(
                        family = family,
                        live = fl,
                        selectedPersonId = historyPersonId.value,
                        onPersonSelected = { historyPersonId.value = it },
                    )
                    Tab.Chats -> ChatsTab(
                        family = family,
                        groups = groups.value,
                        onOpenChat = onOpenChat,
                    )
                }
            }
        }
    }
}
