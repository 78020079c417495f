/*
 * Builds the body of the zone editor screen as a callable object that reads and writes the state
 * holders its caller passes in. Query text goes through search(...) into hits. Picking a hit
 * clears the list and moves the map through the MapHandle that VectorMap delivers once it is
 * ready. The zone center is marked by a pin fixed over the middle of the map, so this code stores
 * no coordinates itself. The slider writes only radiusIndex, while the shown size comes from the
 * plain radius value the caller supplies.
 */
package pl.selrobex.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pl.selrobex.data.Zone

/**
 * The MutableState fields are shared with the caller, so every write here shows up in the caller's
 * composition. zone and radius are fixed values set at construction, so a new radius appears only
 * when the caller builds this object again. When zone is null, the delete button is hidden.
 */
internal class ZoneEditorContent(
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val busy: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val searching: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val mapHandle: MutableState<MapHandle?>,
    private val hits: MutableState<List<AddressHit>>,
    private val zone: Zone?,
    private val radius: Int,
    private val radiusIndex: MutableIntState,
    private val name: MutableState<String>,
    private val nameError: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>,
) {
    // Scaffold content: address search, map with a center pin, zone size and name.
    @Composable
    operator fun invoke(pad: PaddingValues) {
        // padding comes before consumeWindowInsets so the insets already covered by the scaffold
        // padding are not added again by imePadding and navigationBarsPadding. imePadding shrinks
        // the column while the keyboard is open, and the weighted map box absorbs that loss.
        Column(
            modifier = Modifier.padding(pad).consumeWindowInsets(pad).fillMaxSize().imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Shows a progress bar above the search field while busy is true. It does not disable
            // any control in this layout.
            if (busy.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // Every edit clears hits, so a result list from an earlier query never stays under
            // text that has changed.
            OutlinedTextField(
                value = query.value,
                onValueChange = { newValue ->
                    query.value = newValue
                    hits.value = emptyList()
                },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                placeholder = { Text("Szukaj adresu") },
                trailingIcon = {
                    if (searching.value) {
                        // While searching is true, the spinner takes the place of the search
                        // button, so the icon cannot be tapped again until the flag drops.
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        // Both the icon and the keyboard Search action pass the same state holders
                        // to search, so the two paths update the same query, hits, message and
                        // map.
                        IconButton(
                            onClick = { search(keyboard, scope, query, ctx, searching, message, mapHandle, hits) },
                        ) {
                            Icon(imageVector = Icons.Default.Search, contentDescription = null)
                        }
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions =
                    KeyboardActions(
                        onSearch = { search(keyboard, scope, query, ctx, searching, message, mapHandle, hits) },
                    ),
                singleLine = true,
            )
            // Each hit becomes a tappable row placed above the map box. A long list therefore
            // takes height away from the weighted map.
            for (hit in hits.value) {
                Text(
                    text = hit.label,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The list is cleared before query is set. Writing query.value
                                // directly skips onValueChange, so nothing else gets cleared. If
                                // the map has not reported ready, mapHandle is null and the tap
                                // only fills in the text.
                                hits.value = emptyList()
                                query.value = hit.label
                                keyboard?.hide()
                                mapHandle.value?.flyTo(hit.lat, hit.lon)
                            }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    maxLines = 2,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // weight(1f) gives the map whatever height is left after the search field, the hits
            // and the bottom controls.
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                // mapHandle stays null until onReady stores the handle, and every flyTo call in
                // this class is skipped until then.
                VectorMap(
                    modifier = Modifier.fillMaxSize(),
                    onReady = { handle -> mapHandle.value = handle },
                )
                // The offset of -20dp is half the 40dp icon size. It lifts the pin so its bottom
                // tip, not its middle, marks the map center.
                Icon(
                    imageVector = Icons.Default.LocationOn,
                    contentDescription = null,
                    modifier =
                        Modifier.align(Alignment.Center)
                            .size(40.dp)
                            .offset(y = (-20).dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                // At 0.92 alpha the hint is nearly opaque, but the map still shows faintly through
                // it.
                Surface(
                    modifier =
                        Modifier.align(Alignment.TopCenter).padding(all = 8.dp),
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
                ) {
                    Text(
                        text = "Przesuń mapę, aby ustawić środek strefy",
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // goToMe runs in the caller's scope, so a tap does not block the UI
                // while it works.
                Surface(
                    onClick = {
                        scope.launch { goToMe(ctx, message, mapHandle) }
                    },
                    modifier =
                        Modifier.align(Alignment.BottomEnd).padding(all = 8.dp),
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
                ) {
                    Text(
                        text = "Moja lokalizacja",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }
            // navigationBarsPadding keeps the size, name and delete controls above the system
            // navigation bar.
            Column(
                modifier =
                    Modifier.fillMaxWidth().padding(all = 16.dp).navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "Wielkość",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Shows the radius passed in, not a value read from radiusIndex, so it changes
                    // only after the caller recomputes radius from the index.
                    Text(
                        text = formatRadius(radius),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                // With five entries in RADII, valueRange is 0..4 and steps is 3, so the thumb
                // snaps to 0, 1, 2, 3 and 4. toInt therefore always gets a whole value and yields
                // an index within RADII.
                Slider(
                    value = radiusIndex.intValue.toFloat(),
                    onValueChange = { input -> radiusIndex.intValue = input.toInt() },
                    valueRange = 0f..(RADII.size - 1).toFloat(),
                    steps = RADII.size - 2,
                )
                // take(40) caps the name length, so pasting 50 characters keeps the first 40. Any
                // edit clears nameError, so the error shows only until the user types again.
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { value ->
                        name.value = value.take(40)
                        nameError.value = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nazwa") },
                    supportingText =
                        if (nameError.value) {
                            { Text("Podaj nazwę strefy") }
                        } else {
                            // A null supportingText drops the slot entirely, so no empty line is
                            // reserved under the field.
                            null
                        },
                    isError = nameError.value,
                    singleLine = true,
                )
                Text(
                    text = "Strefę widzą osoby z rodziny, które mogą widzieć Twoją lokalizację.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The button appears only when a zone was passed in. A tap just sets confirmDelete
                // and deletes nothing here.
                if (zone != null) {
                    TextButton(
                        onClick = { confirmDelete.value = true },
                        colors =
                            ButtonDefaults.textButtonColors(
                                contentColor = MaterialTheme.colorScheme.error,
                            ),
                    ) {
                        Text("Usuń strefę")
                    }
                }
            }
        }
    }
}
