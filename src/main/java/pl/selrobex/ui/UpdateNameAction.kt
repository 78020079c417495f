/*
 * Sends the name field's text as a profile update, stores any returned profile, then refreshes,
 * with busy set around both calls.
 */
package pl.selrobex.ui

import androidx.compose.runtime.MutableState
import pl.selrobex.JestemApp

internal suspend fun updateNameAction(
    onError: (String) -> Unit,
    busy: MutableState<Boolean>,
    app: JestemApp,
    name: MutableState<String>
) {
    setBusy(busy, true)
    val me = attempt(onError) { app.api.updateProfile(readText(name)) }
    // Skipped when attempt yields null.
    me?.let { app.updateMe(it) }
    attempt(onError) { app.refresh(false) }
    setBusy(busy, false)
}
