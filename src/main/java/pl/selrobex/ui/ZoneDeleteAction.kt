/*
 * Deletes one zone through the app API while busy is held true, and calls onSaved only when the
 * delete succeeds.
 */
package pl.selrobex.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.selrobex.JestemApp
import pl.selrobex.data.Zone

/** Usunięcie strefy; po powodzeniu wywołuje [onSaved]. */
internal class ZoneDeleteAction(
    private val onSaved: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val app: JestemApp,
    private val zone: Zone,
) {
    suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        // Errors that attempt reports through its first lambda are written into message; a null
        // result means onSaved is skipped.
        val ok = attempt({ message.value = it }) { app.api.deleteZone(zone.id) }
        busy.value = false
        if (ok != null) onSaved()
    }
}
