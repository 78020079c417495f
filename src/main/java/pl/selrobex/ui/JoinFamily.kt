/*
 * Accepts an invite code, selects the joined family, refreshes app data and then shows the map
 * tab.
 */
package pl.selrobex.ui

import androidx.compose.runtime.MutableState
import pl.selrobex.JestemApp

internal suspend fun joinFamily(
    showError: (String) -> Unit,
    app: JestemApp,
    code: String,
    currentId: MutableState<String?>,
    mapSelectedId: MutableState<String?>,
    historyPersonId: MutableState<String?>,
    tab: MutableState<Tab>,
) {
    // A null result returns early, so nothing below runs and the tab stays as it was.
    val fam = attempt(showError) { app.api.acceptInvite(code) } ?: return
    selectFamily(app, currentId, mapSelectedId, historyPersonId, fam.id)
    attempt(showError) { app.refresh() }
    tab.value = Tab.Map
}
