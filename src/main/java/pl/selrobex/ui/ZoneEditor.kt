/*
 * Edits one circular zone on a full-screen map: the map center is the zone center, a slider picks
 * the radius from RADII, and a circle is redrawn around the center on every camera move. Address
 * search goes through search, which runs findAddress off the main thread and then flies the map,
 * shows a pick list or posts a snackbar message. goToMe does the same for the phone's own
 * position. ZoneEditorDialog keeps all state in remembered values and passes the MutableState
 * objects to these helpers so they can write results back. Saving and deleting go through app.api,
 * and onSaved runs only when attempt returns a non-null result.
 */
package pl.selrobex.ui

import android.content.Context
import android.location.Geocoder
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.maps.MapLibreMap
import pl.selrobex.app
import pl.selrobex.data.Zone
import pl.selrobex.data.ZoneReq
import pl.selrobex.location.currentLocation
import java.util.Locale

// ---------- zone editor ----------

internal val RADII = listOf(50, 100, 150, 200, 300, 500, 750, 1_000, 1_500, 2_000)
/**
 * Used when a new zone is opened, or when the stored radius is not one of the RADII entries; it
 * must itself be in RADII, or the index fallback in ZoneEditorDialog would be -1.
 */
private const val DEFAULT_RADIUS = 150

/** Geocodes [query] on the IO dispatcher; returns null when no geocoder is available or the lookup fails. */
suspend fun findAddress(ctx: Context, query: String): List<AddressHit>? = withContext(Dispatchers.IO) {
    // Returning null here, and not an empty list, is what lets search tell "no geocoder" apart
    // from "no matches".
    if (!Geocoder.isPresent()) return@withContext null
    // runCatching turns any exception from the lookup into null; a null list from the platform
    // also yields null through the safe call below. At most 5 candidates are requested, with a
    // Polish locale for the results.
    runCatching { Geocoder(ctx, Locale("pl", "PL")).getFromLocationName(query, 5) }
        .getOrNull()
        ?.map { a ->
            val label = (0..a.maxAddressLineIndex).mapNotNull { a.getAddressLine(it) }.joinToString(", ")
                .ifBlank { listOfNotNull(a.thoroughfare, a.subThoroughfare, a.locality).joinToString(" ") }
            AddressHit(label, a.latitude, a.longitude)
        }
}

/** Leci mapą do bieżącej pozycji telefonu; gdy jej nie ma, zostawia komunikat w [message]. */
suspend fun goToMe(ctx: Context, message: MutableState<String?>, mapHandle: MutableState<MapHandle?>) {
    // A suspend call, so the map handle is read only after the position arrives; if the map is
    // still not ready then, nothing moves and no message is set.
    val loc = currentLocation(ctx)
    if (loc == null) {
        // Written into the shared state, which in ZoneEditorDialog is the snackbar's message
        // state, so it shows up as a snackbar.
        message.value = "Nie udało się ustalić Twojej pozycji – przesuń mapę ręcznie"
        return
    }
    mapHandle.value?.flyTo(loc.latitude, loc.longitude)
}

/** Szuka adresu z [query]: jeden wynik — przelot mapy, kilka — lista [hits], brak — komunikat. */
fun search(
    kb: SoftwareKeyboardController?, scope: CoroutineScope, query: MutableState<String>, ctx: Context,
    searching: MutableState<Boolean>, message: MutableState<String?>, mapHandle: MutableState<MapHandle?>,
    hits: MutableState<List<AddressHit>>,
) {
    // A blank query returns before the keyboard is hidden and before any coroutine starts; the
    // button is also disabled for a blank query.
    val text = query.value.trim()
    if (text.isEmpty()) return
    kb?.hide()
    scope.launch {
        // Drives the progress indicator in the search field; it is reset before the result is
        // examined, so every branch below ends with the indicator gone.
        searching.value = true
        val found = findAddress(ctx, text)
        searching.value = false
        when {
            found == null -> message.value = "Wyszukiwanie adresów nie działa na tym telefonie – przesuń mapę ręcznie"
            found.isEmpty() -> message.value = "Nie znaleziono takiego adresu"
            // Exactly one hit is applied directly, without a pick list; two to five hits go into
            // hits, which makes the dialog show the list.
            found.size == 1 -> mapHandle.value?.flyTo(found[0].lat, found[0].lon)
            else -> hits.value = found
        }
    }
}

/**
 * isHome comes from the existing zone when there is one; presetHome matters only for a new zone. A
 * new home zone starts with the name "Dom".
 */
@Composable
fun ZoneEditorDialog(
    zone: Zone?,
    presetHome: Boolean,
    externalMsg: String?,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val ctx = LocalContext.current
    val app = ctx.app
    val scope = rememberCoroutineScope()
    val isHome = zone?.isHome ?: presetHome

    var name by remember { mutableStateOf(zone?.name ?: if (isHome) "Dom" else "") }
    // A stored radius not found in RADII gives indexOf -1 and falls back to the index of 150. For
    // example, radiusM 400 gives -1, then index 2, so the editor shows 150 m.
    var radiusIdx by remember {
        mutableIntStateOf(
            RADII.indexOf(zone?.radiusM ?: DEFAULT_RADIUS).takeIf { it >= 0 }
                ?: RADII.indexOf(DEFAULT_RADIUS)
        )
    }
    val radius = RADII[radiusIdx]
    // The camera listeners capture redrawCircle once per map handle. Because this array is
    // remembered and rewritten on each recomposition, those listeners always read the current
    // radius and not the one from when they were registered.
    val radiusNow = remember { intArrayOf(radius) }
    radiusNow[0] = radius

    val map = remember { mutableStateOf<MapHandle?>(null) }
    // This is a plain remembered array, not Compose state, so setting it does not recompose. It
    // makes the initial framing happen once per dialog even if the effect runs again.
    val positioned = remember { booleanArrayOf(false) }
    var busy by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var nameError by remember { mutableStateOf(false) }
    val snack = remember { SnackbarHostState() }
    // A message from the caller is the first one the snackbar shows.
    val snackState = remember { mutableStateOf(externalMsg) }
    var snackMsg by snackState

    // showSnackbar suspends until the snackbar goes away, and only then is the message cleared. A
    // new message restarts this effect and cancels the one being shown. Setting the same text
    // again before the reset changes nothing, so it does not restart the effect.
    LaunchedEffect(snackMsg) {
        snackMsg?.let { snack.showSnackbar(it); snackMsg = null }
    }

    val queryState = remember { mutableStateOf("") }
    var query by queryState
    val hitsState = remember { mutableStateOf<List<AddressHit>>(emptyList()) }
    var hits by hitsState
    val searchingState = remember { mutableStateOf(false) }
    val searching by searchingState
    val kb = LocalSoftwareKeyboardController.current

    val fill = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f).toArgb()
    val stroke = MaterialTheme.colorScheme.primary.toArgb()

    // Replaces all circles with a single circle at the current camera center, using the radius
    // from radiusNow and the theme-derived fill and stroke colors.
    fun redrawCircle(m: MapHandle) {
        val center = m.center
        m.setCircles(listOf(MapCircle(center.latitude, center.longitude, radiusNow[0], fill, stroke, 2f)))
    }

    // Frame the map on the zone being edited, or on the current location for a new zone.
    LaunchedEffect(map.value) {
        // The first run happens before VectorMap reports ready, and the map value is still null
        // then.
        val m = map.value ?: return@LaunchedEffect
        // Draws the circle at once, so it is visible before any camera movement fires a listener.
        redrawCircle(m)
        if (!positioned[0]) {
            positioned[0] = true
            if (zone != null) {
                // An existing zone is framed to a 16-point ring around its stored center and
                // radius. A new zone instead starts at the phone's position, and any failure there
                // goes into the snackbar state.
                m.fitTo(circleRing(zone.lat, zone.lon, zone.radiusM, 16))
            } else {
                goToMe(ctx, snackState, map)
            }
        }
    }
    DisposableEffect(map.value) {
        // Until the map is ready there is nothing to listen on, so an empty disposer is returned;
        // the effect runs again when the handle arrives.
        val m = map.value ?: return@DisposableEffect onDispose {}
        // Both move and idle listeners redraw, so the circle follows the center while the map is
        // dragged and settles on the final center.
        val moved = MapLibreMap.OnCameraMoveListener { redrawCircle(m) }
        val idle = MapLibreMap.OnCameraIdleListener { redrawCircle(m) }
        m.map.addOnCameraMoveListener(moved)
        m.map.addOnCameraIdleListener(idle)
        // Runs when the dialog leaves composition or the handle changes, so old listeners never
        // redraw on a handle that is gone.
        onDispose { m.map.removeOnCameraMoveListener(moved); m.map.removeOnCameraIdleListener(idle) }
    }
    // Redraws when the slider changes the radius; camera listeners alone would not react to a
    // radius change while the map is still.
    LaunchedEffect(radius) { map.value?.let { redrawCircle(it) } }

    fun save() {
        // Saving does nothing until the map is ready, because the zone center is taken from the
        // map camera and not from the zone's stored coordinates.
        val m = map.value ?: return
        if (name.isBlank()) {
            // Marks the name field as an error; the field clears the flag on the next edit.
            nameError = true
            return
        }
        val c = m.center
        val req = ZoneReq(
            if (isHome) "home" else "other",
            name.trim(),
            c.latitude,
            c.longitude,
            radius,
        )
        scope.launch {
            // busy disables the save button and changes its label while the request runs.
            busy = true
            // Error messages from attempt go into snackMsg, which shows them as a snackbar. The
            // dialog stays open unless the result is non-null.
            val ok = attempt({ snackMsg = it }) {
                if (zone != null) app.api.updateZone(zone.id, req)
                else app.api.createZone(req)
            }
            busy = false
            if (ok != null) onSaved()
        }
    }

    // The system back gesture dismisses the dialog without saving, the same as the top bar arrow
    // and the cancel button.
    BackHandler(onBack = onDismiss)

    Surface(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize()) {
            // The handle is set only when the map reports ready; the effects above key on this
            // value.
            VectorMap(onReady = { map.value = it }, modifier = Modifier.fillMaxSize())

            TopBar(title = if (isHome) "Dom" else "Strefa", onBack = onDismiss, modifier = Modifier.align(Alignment.TopCenter))

            // Starts a location lookup each time it is tapped. Its bottom offset is larger while
            // the address hit list is shown.
            FilledTonalIconButton(
                onClick = { scope.launch { goToMe(ctx, snackState, map) } },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp)
                    .padding(bottom = if (hits.isNotEmpty()) 168.dp else 84.dp)
                    .size(52.dp),
            ) { Icon(Icons.Rounded.MyLocation, null) }

            val shape = RoundedCornerShape(22.dp)
            // The card's height is capped and its column scrolls, so the form stays usable on
            // short screens and when the hit list is open.
            Card(
                shape = shape,
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(6.dp),
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(12.dp)
                    .navigationBarsPadding()
                    .fillMaxWidth()
                    .heightIn(max = 560.dp)
                    .clip(shape),
            ) {
                Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
                    Text(
                        if (isHome) "Dom" else "Strefa w pobliżu",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "Przesuń mapę, aż okrąg obejmie miejsce (jak zrzut ekranu).",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.outline,
                        modifier = Modifier.padding(vertical = 4.dp),
                    )

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            leadingIcon = { Icon(Icons.Rounded.Search, null) },
                            placeholder = { Text("Szukaj adresu…") },
                            singleLine = true,
                            shape = RoundedCornerShape(16.dp),
                            modifier = Modifier.weight(1f),
                            trailingIcon = {
                                if (searching) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.padding(10.dp).size(18.dp),
                                        strokeWidth = 2.dp,
                                    )
                                }
                            },
                        )
                        // Receives the state objects themselves, not their values, because search
                        // writes searching, messages, hits and the map position back through them.
                        FilledIconButton(
                            onClick = { search(kb, scope, queryState, ctx, searchingState, snackState, map, hitsState) },
                            enabled = query.isNotBlank(),
                            modifier = Modifier.padding(start = 8.dp),
                        ) { Icon(Icons.Rounded.Search, null) }
                    }
                    if (hits.isNotEmpty()) {
                        Card(
                            shape = RoundedCornerShape(14.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        ) {
                            Column {
                                hits.forEachIndexed { i, hit ->
                                    if (i > 0) androidx.compose.material3.HorizontalDivider()
                                    // Choosing a hit flies the map there, puts the hit's label
                                    // into the search field, clears the list and hides the
                                    // keyboard.
                                    TextButton(
                                        onClick = {
                                            map.value?.flyTo(hit.lat, hit.lon)
                                            query = hit.label
                                            hits = emptyList()
                                            kb?.hide()
                                        },
                                        modifier = Modifier.fillMaxWidth(),
                                    ) {
                                        Text(
                                            hit.label,
                                            style = MaterialTheme.typography.bodySmall,
                                            modifier = Modifier.fillMaxWidth(),
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // Changing the text clears nameError, so the error shows only until the user
                    // edits the name.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it; nameError = false },
                        label = { Text("Nazwa") },
                        singleLine = true,
                        isError = nameError,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )

                    Text("Promień", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                    // The slider moves over indices, not meters. With 10 radii, the range is 0..9,
                    // and steps = 8 gives 10 stops in all. The value is truncated and clamped to a
                    // valid index.
                    Slider(
                        value = radiusIdx.toFloat(),
                        onValueChange = { radiusIdx = it.toInt().coerceIn(0, RADII.lastIndex) },
                        valueRange = 0f..RADII.lastIndex.toFloat(),
                        steps = RADII.size - 2,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text("$radius m", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)

                    // The label shows the request in progress, or "save" for an existing zone and
                    // "add" for a new one.
                    Button(
                        onClick = { save() },
                        enabled = !busy,
                        shape = RoundedCornerShape(16.dp),
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    ) { Text(if (busy) "Zapisuję…" else if (zone != null) "Zapisz" else "Dodaj") }

                    // Deleting is offered only for a zone that already exists; a new zone has
                    // nothing to delete.
                    if (zone != null) {
                        TextButton(
                            onClick = { confirmDelete = true },
                            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Usuń strefę") }
                    }
                    TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Anuluj") }
                }
            }

            // Lifted above the bottom card so messages are not hidden behind the form.
            SnackbarHost(snack, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 260.dp))
        }
    }

    // The zone != null check also lets Kotlin treat zone as non-null inside the dialog.
    if (confirmDelete && zone != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Usunąć strefę „${zone.name}”?") },
            confirmButton = {
                Button(
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    onClick = {
                        confirmDelete = false
                        scope.launch {
                            // The dialog is already closed before this coroutine starts, so busy
                            // here only affects the main save button.
                            busy = true
                            val ok = attempt({ snackMsg = it }) {
                                app.api.deleteZone(zone.id)
                            }
                            busy = false
                            // onSaved is reused after a successful delete, so the caller handles
                            // save and delete the same way.
                            if (ok != null) onSaved()
                        }
                    },
                ) { Text("Usuń") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Anuluj") } },
        )
    }
}

/** Pasek nad mapą edytora: strzałka wstecz i tytuł. */
@Composable
private fun TopBar(title: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // A semi-transparent, rounded surface that floats over the map, padded below the status bar.
    Surface(
        modifier.fillMaxWidth().statusBarsPadding().padding(12.dp),
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
        shadowElevation = 4.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrow calls the same onBack that the dialog passes as its dismiss action.
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Wstecz") }
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
    }
}
