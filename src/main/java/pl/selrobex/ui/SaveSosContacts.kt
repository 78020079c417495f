package pl.selrobex.ui

import androidx.compose.runtime.MutableState

import pl.selrobex.JestemApp
import pl.selrobex.data.SosContact

/** Saves the configured SOS set; a failed save leaves the list untouched. */
suspend fun saveSosContacts(
    ids: List<String>,
    onError: (String) -> Unit,
    busy: MutableState<Boolean>,
    app: JestemApp,
    list: MutableState<List<SosContact>>,
) {
    busy.value = true
    val saved = attempt(onError) { app.api.setSosContacts(ids) }
    // A null result leaves the shown list as it was; otherwise the server's returned set replaces
    // it.
    if (saved != null) list.value = saved
    busy.value = false
}
