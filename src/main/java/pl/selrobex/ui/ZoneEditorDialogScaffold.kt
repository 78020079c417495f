package pl.selrobex.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import pl.selrobex.JestemApp
import pl.selrobex.data.Zone

/**
 * Pełnoekranowy edytor strefy: Scaffold z paskiem górnym,
 * miejscem na snackbar i treścią edytora.
 */
internal class ZoneEditorDialogScaffold(
    private val zone: Zone?,
    private val isHome: Boolean,
    private val onDismiss: () -> Unit,
    private val radius: Int,
    private val scope: CoroutineScope,
    private val app: JestemApp,
    private val onSaved: () -> Unit,
    private val mapHandle: MutableState<MapHandle?>,
    private val name: MutableState<String>,
    private val nameError: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val snackbar: SnackbarHostState,
    private val keyboard: SoftwareKeyboardController?,
    private val ctx: Context,
    private val query: MutableState<String>,
    private val searching: MutableState<Boolean>,
    private val hits: MutableState<List<AddressHit>>,
    private val radiusIndex: MutableIntState,
    private val confirmDelete: MutableState<Boolean>,
) {
    /**
     * Holds no state of its own; every MutableState comes from the caller, so rebuilding this
     * class keeps the edits.
     */
    @Composable
    fun Content() {
        // The top bar and the body share the same name, nameError, busy, message and map handle
        // states. Changes made in the body are therefore seen by the top bar. The body alone gets
        // the search, hits, radius index and delete-confirmation state.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                ZoneEditorTopBar(
                    zone, isHome, onDismiss, radius, scope, app, onSaved,
                    mapHandle, name, nameError, busy, message,
                )
            },
            snackbarHost = { ZoneEditorSnackbar(snackbar) },
        ) { p ->
            ZoneEditorBody(
                p, keyboard, scope, ctx, busy, query, searching, message,
                mapHandle, hits, zone, radius, radiusIndex, name, nameError,
                confirmDelete,
            )
        }
    }
}
