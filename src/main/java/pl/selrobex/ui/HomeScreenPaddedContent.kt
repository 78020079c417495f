/*
 * Returns the Scaffold body lambda, which reads the shared MutableState holders each time it
 * composes. The loading and busy flags drive a progress bar. A null family shows welcome actions
 * that set the dialog holder or log out. A present family with live data shows the tab picked by
 * the tab holder. The map tab writes its selection back into mapSelectedId. Its history action
 * stores the person's userId in historyPersonId and then switches tab to History, so the history
 * tab opens on that person.
 */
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
import pl.selrobex.JestemApp
import pl.selrobex.data.ChatRef
import pl.selrobex.data.Family
import pl.selrobex.data.Group

// Scaffold body: progress bar, then either the welcome screen (no family yet) or the selected tab.
internal fun HomeScreenPaddedContent(
    family: Family?,
    app: JestemApp,
    onLoggedOut: () -> Unit,
    live: FamilyLive?,
    mapSelectedId: MutableState<String?>,
    scope: CoroutineScope,
    onOpenChat: (ChatRef) -> Unit,
    historyPersonId: MutableState<String?>,
    tab: MutableState<Tab>,
    loading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    dialog: MutableState<HomeDialog?>,
    showError: (String) -> Unit,
    groups: MutableState<List<Group>>,
): @Composable (PaddingValues) -> Unit = { pad ->
        Column(Modifier.padding(pad).consumeWindowInsets(pad).fillMaxSize()) {
            // Either flag alone shows the bar: for example, with loading false and busy true
            // during a write, the bar still appears.
            if (loading.value || busy.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }

            if (family == null) {
                // While loading is true and no family is known, only the progress bar is shown and
                // the welcome actions are held back.
                if (!loading.value) {
                    // Create and Join only assign the shared dialog holder; they start no request
                    // themselves.
                    WelcomeContent(
                        onCreateFamily = { dialog.value = HomeDialog.CreateFamily },
                        onJoinFamily = { dialog.value = HomeDialog.Join },
                        onLogout = {
                            app.logout()
                            onLoggedOut()
                        },
                    )
                }
                // This return leaves only the Column content lambda, so nothing below it is
                // composed when there is no family.
                return@Column
            }

            // Tabs are only shown once the live family data is available.
            live?.let { fl ->
                when (tab.value) {
                    // A new HomeScreenWriteToMember handler is built on every composition of this
                    // branch from the current family, scope, busy and groups.
                    Tab.Map -> MapTab(
                        family = family,
                        live = fl,
                        selectedId = mapSelectedId.value,
                        onSelect = { mapSelectedId.value = it },
                        onWrite = HomeScreenWriteToMember(
                            family, app, scope, showError, onOpenChat, busy, groups,
                        ),
                        onHistory = {
                            historyPersonId.value = it.userId
                            tab.value = Tab.History
                        },
                    )
                    // The preselected person comes from onHistory on the map tab, or from a
                    // selection made here.
                    Tab.History -> HistoryTab(
                        family = family,
                        live = fl,
                        selectedPersonId = historyPersonId.value,
                        onPersonSelected = { historyPersonId.value = it },
                    )
                    // This branch reads groups.value here, so assigning a new list to groups
                    // recomposes the chats tab.
                    Tab.Chats -> ChatsTab(
                        family = family,
                        groups = groups.value,
                        onOpenChat = onOpenChat,
                    )
                }
            }
        }
}
