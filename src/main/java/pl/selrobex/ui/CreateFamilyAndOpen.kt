/*
 * Creates a named family, selects it, refreshes app data, shows the map and asks the user to
 * choose a role in the new family.
 */
package pl.selrobex.ui

import androidx.compose.runtime.MutableState
import pl.selrobex.JestemApp

// Zakłada rodzinę, wybiera ją, przechodzi na mapę i pyta o rolę w nowej rodzinie.
internal suspend fun createFamilyAndOpen(
    showError: (String) -> Unit,
    app: JestemApp,
    name: String,
    currentId: MutableState<String?>,
    mapSelectedId: MutableState<String?>,
    historyPersonId: MutableState<String?>,
    tab: MutableState<Tab>,
    dialog: MutableState<HomeDialog?>,
) {
    // When attempt yields null, selection and the role dialog are skipped, but the refresh and the
    // map tab switch still happen.
    val created = attempt(showError) { app.api.createFamily(name) }
    if (created != null) selectFamily(app, currentId, mapSelectedId, historyPersonId, created.id)
    attempt(showError) { app.refresh() }
    tab.value = Tab.Map
    if (created != null) dialog.value = HomeDialog.ChooseRole(created.id)
}
