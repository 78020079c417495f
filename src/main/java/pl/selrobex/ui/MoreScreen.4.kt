package pl.selrobex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import pl.selrobex.data.Me
import pl.selrobex.data.RtEvent
import pl.selrobex.data.Zone
import pl.selrobex.getApp

/** Strefy użytkownika — prosty ekran list z dotknięciem do edycji. */
@Composable
private fun ZonesPage(me: Me?, onEditZone: (Zone?, core: Boolean) -> Unit) {
    val app = getApp(LocalContext.current)
    val id = me?.id
    val zones = remember { mutableStateOf<List<Zone>?>(null) }
    // Runs once while this page is in composition, so `id` stays the value captured at launch. A
    // failed fetch leaves the list null rather than empty.
    LaunchedEffect(Unit) {
        zones.value = runCatching { app.api.myZones() }.getOrNull()
        // Strefy mogą zmieniać się na żywo.
        app.realtime.events.collect {
            // A null `id` accepts live zone events for every user.
            when (it) {
                is RtEvent.ZoneAdded -> if (id == null || it.userId == id) {
                    // Additions are re-sorted with home zones first, then by name. Updates below
                    // keep each zone's position. If the fetch failed, the first event starts the
                    // list from empty.
                    zones.value = ((zones.value ?: emptyList()) + it.zone)
                        .sortedWith(compareByDescending<Zone> { z -> z.isHome }.thenBy { z -> z.name })
                }
                is RtEvent.ZoneUpdated -> if (id == null || it.userId == id) {
                    // An update for an id not in the list changes nothing.
                    zones.value = (zones.value ?: emptyList())
                        .map { z -> if (z.id == it.zone.id) it.zone else z }
                }
                is RtEvent.ZoneDeleted -> if (id == null || it.userId == id) {
                    zones.value = (zones.value ?: emptyList()).filterNot { z -> z.id == it.zoneId }
                }
                else -> Unit
            }
        }
    }
    val list = zones.value ?: emptyList()

    Column {
        Text(
            "Miejsca takie jak dom, szkoła czy praca. Widzą je osoby, którym pokazujesz swoją lokalizację.",
            modifier = Modifier.padding(vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Null means still loading or the fetch failed; the bar stays until a live event fills the
        // list.
        if (zones.value == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        list.forEach { zone ->
            ListRow(onClick = { onEditZone(zone, zone.isHome) }) {
                Icon(
                    if (zone.isHome) Icons.Outlined.Home else Icons.Outlined.LocationOn,
                    null, tint = MaterialTheme.colorScheme.primary
                )
                Text(zone.name, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
                Text(formatRadius(zone.radiusM), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
        Row(modifier = Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Hidden while the list is null, so it cannot appear during loading; offered only when
            // no home zone exists.
            if (zones.value != null && list.none { it.isHome }) {
                FilledTonalButton(onClick = { onEditZone(null, true) }) {
                    Icon(Icons.Outlined.Home, null, modifier = Modifier.size(18.dp))
                    Text("Dodaj dom", modifier = Modifier.padding(start = 6.dp))
                }
            }
            OutlinedButton(onClick = { onEditZone(null, false) }) {
                Icon(Icons.Outlined.LocationOn, null, modifier = Modifier.size(18.dp))
                Text("Dodaj strefę", modifier = Modifier.padding(start = 6.dp))
            }
        }
    }
}
