package pl.selrobex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pl.selrobex.JestemApp
import pl.selrobex.app
import pl.selrobex.data.ChatRef
import pl.selrobex.data.Family
import pl.selrobex.data.Group
import pl.selrobex.data.Me

private fun readText(state: MutableState<String>): String = state.value

private fun readAction(state: MutableState<GroupAction?>): GroupAction? = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Runs a backend action with the busy flag set; errors are passed to [onError]. */
private fun act(
    scope: CoroutineScope,
    onError: (String) -> Unit,
    busy: MutableState<Boolean>,
    block: suspend () -> Unit,
): Job =
    scope.launch {
        // Busy stays true for the whole block and is reset only after attempt returns.
        setBusy(busy, true)
        attempt(onError) { block() }
        setBusy(busy, false)
    }

/** Opens the given family. */
private fun openFamily(onOpen: (String) -> Unit, family: Family) {
    onOpen(family.id)
}

/** Opens the chat of a group inside its family. */
private fun openGroup(onOpen: (ChatRef) -> Unit, family: Family, group: Group) {
    onOpen(ChatRef(family.id, group.id))
}

/** Closes the role dialog and applies the picked role for the pending group action. */
private fun onRolePicked(
    scope: CoroutineScope,
    actionState: MutableState<GroupAction?>,
    onError: (String) -> Unit,
    busy: MutableState<Boolean>,
    app: JestemApp,
    action: GroupAction,
    role: String,
) {
    // The state is cleared before the launch, so the dialog closes at once; `action` is still held
    // as a parameter, so clearing it does not lose the pending action.
    setGroupAction(actionState, null)
    scope.launch {
        setBusy(busy, true)
        attempt(onError) { action.perform(app, role) }
        setBusy(busy, false)
    }
}

/** Sharing and permission settings of the signed-in user, plus the theme selector. */
@Composable
internal fun SettingsPage(me: Me?, onError: (String) -> Unit) {
    // Read during composition because LocalContext.current cannot be read inside the onClick
    // lambda.
    val app = LocalContext.current.app
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // With no signed-in user, only the theme selector is shown.
        if (me != null) {
            SharingSettings(me, onError)
            PermissionSettings(me)
        }
        SectionTitle("Wygląd aplikacji")
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // The index and entry count let itemShape round only the outer ends of the row.
            ThemeMode.entries.forEachIndexed { idx, mode ->
                SegmentedButton(
                    selected = ThemeSettings.mode == mode,
                    onClick = { ThemeSettings.set(app.session, mode) },
                    shape = SegmentedButtonDefaults.itemShape(idx, ThemeMode.entries.size),
                ) { Text(mode.label) }
            }
        }
    }
}
