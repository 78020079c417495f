package pl.selrobex.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.selrobex.JestemApp
import pl.selrobex.data.Me

/**
 * Holds everything shareDialogToggle needs; nothing runs until invoke, which forwards all six
 * values unchanged.
 */
private class ShareDialogToggle(
    private val user: Me,
    private val access: LocationAccess,
    private val app: JestemApp,
    private val scope: CoroutineScope,
    private val onMessage: (String) -> Unit,
    private val busy: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { shareDialogToggle(user, access, app, scope, onMessage, busy) }
}
