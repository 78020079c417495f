package pl.selrobex.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.selrobex.JestemApp
import pl.selrobex.data.Family

/**
 * Holds off shareDialogStartIn for one destination until invoked, so it fits wherever a
 * no-argument callback is expected.
 */
private class ShareDialogLambda(
    private val destination: Destination,
    private val family: Family,
    private val access: LocationAccess,
    private val scope: CoroutineScope,
    private val onSelect: (Destination?) -> Unit,
    private val onDone: () -> Unit,
    private val onMessage: (String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val app: JestemApp,
) : () -> Unit {
    override fun invoke() { shareDialogStartIn(destination, family, access, scope, onSelect, onDone, onMessage, busy, app) }
}
