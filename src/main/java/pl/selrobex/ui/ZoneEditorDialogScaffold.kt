/*
 * Builds the full-screen zone editor as a Scaffold: a top bar that saves, a snackbar slot, and a
 * body that hands off to ZoneEditorContent. The class only holds editor state and passes the same
 * MutableState objects to both bar and body. So the name and map position edited in the body are
 * exactly what the save button reads. Saving checks that a map handle exists and the name is not
 * blank, builds a ZoneReq from the map centre, then runs ZoneSaveAction in the given scope. The
 * busy flag disables the button while that runs.
 */
package pl.selrobex.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pl.selrobex.JestemApp
import pl.selrobex.data.Zone
import pl.selrobex.data.ZoneReq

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
     * The state objects are shared by reference, while radius is a plain Int fixed when this class
     * is constructed, so the bar saves that value.
     */
    @Composable
    fun Content() {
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

/** Pasek edytora: tytuł, wstecz i „Zapisz” — środkiem strefy jest środek mapy. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ZoneEditorTopBar(
    zone: Zone?, isHome: Boolean, onDismiss: () -> Unit, radius: Int, scope: CoroutineScope, app: JestemApp,
    onSaved: () -> Unit, mapHandle: MutableState<MapHandle?>, name: MutableState<String>,
    nameError: MutableState<Boolean>, busy: MutableState<Boolean>, message: MutableState<String?>,
) {
    // Save does nothing before the map handle is set and stays disabled while busy. A
    // whitespace-only name sets nameError instead of saving, and a valid name is trimmed before
    // sending.
    TopAppBar(
        title = { Text(if (isHome) "Dom" else "Strefa") },
        navigationIcon = { IconButton(onClick = onDismiss) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Wstecz") } },
        actions = {
            TextButton(enabled = !busy.value, onClick = {
                val m = mapHandle.value ?: return@TextButton
                if (name.value.isBlank()) {
                    nameError.value = true
                    return@TextButton
                }
                val c = m.center
                val req = ZoneReq(if (isHome) "home" else "other", name.value.trim(), c.latitude, c.longitude, radius)
                scope.launch {
                    // busy is set inside the launched coroutine, so a second tap before the job
                    // starts is not blocked by it. It is cleared once attempt returns, whether the
                    // save succeeded or not.
                    busy.value = true
                    // The kind comes from isHome: for example, isHome false gives ZoneReq("other",
                    // trimmed name, centre latitude, centre longitude, radius). ZoneSaveAction
                    // creates when zone is null and updates by zone.id otherwise.
                    val ok = attempt({ message.value = it }) { ZoneSaveAction(zone, app, req)() }
                    busy.value = false
                    // onSaved runs only for a non-null result. Error text from attempt goes
                    // through the first lambda into message instead.
                    if (ok != null) onSaved()
                }
            }) { Text("Zapisz") }
        },
    )
}

/**
 * Fills the Scaffold's snackbarHost slot so messages shown through the passed SnackbarHostState
 * appear in the editor.
 */
@Composable
internal fun ZoneEditorSnackbar(snackbar: SnackbarHostState) {
    SnackbarHost(snackbar)
}

/** Treść edytora pod paskiem: [ZoneEditorContent] z paddingiem Scaffoldu. */
@Composable
internal fun ZoneEditorBody(
    p: PaddingValues, keyboard: SoftwareKeyboardController?, scope: CoroutineScope, ctx: Context,
    busy: MutableState<Boolean>, query: MutableState<String>, searching: MutableState<Boolean>,
    message: MutableState<String?>, mapHandle: MutableState<MapHandle?>, hits: MutableState<List<AddressHit>>,
    zone: Zone?, radius: Int, radiusIndex: MutableIntState, name: MutableState<String>,
    nameError: MutableState<Boolean>, confirmDelete: MutableState<Boolean>,
) {
    // ZoneEditorContent is built from the shared state and then called with the Scaffold padding
    // p, which keeps the editor below the top bar.
    ZoneEditorContent(
        keyboard, scope, ctx, busy, query, searching, message, mapHandle, hits, zone, radius,
        radiusIndex, name, nameError, confirmDelete,
    )(p)
}
