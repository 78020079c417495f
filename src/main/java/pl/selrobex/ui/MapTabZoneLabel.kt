package pl.selrobex.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.selrobex.data.Zone

/**
 * Podpis mapy, gdy nikt nie udostępnia lokalizacji; jeśli jest strefa Dom,
 * dopisuje, że widok pokazuje tę strefę.
 */
@Composable
internal fun MapTabZoneLabel(
    zones: List<Zone>
) {
    // Only whether some zone has isHome matters; an empty list or one without a Dom zone gives the
    // short text.
    Text(
        text = if (zones.any { it.isHome }) {
            "Nikt teraz nie udost\u0119pnia lokalizacji \u00b7 widok na stref\u0119 Dom"
        } else {
            "Nikt teraz nie udost\u0119pnia lokalizacji"
        },
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
    )
}
