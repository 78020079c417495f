package pl.selrobex.ui

import android.graphics.Color
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.maplibre.android.geometry.LatLng
import pl.selrobex.data.TripLive

private val PL = Locale("pl", "PL")

/** Odległość po polsku: "650 m" albo "3,4 km". */
fun formatDistance(m: Int): String =
    if (m < 1000) "$m m" else "%.1f km".format(PL, m / 1000.0)

/** Czas dojazdu po polsku: "ok. 12 min · 14:35"; null → null. */
fun formatEta(seconds: Int?): String? {
    if (seconds == null) return null
    // Rounds up to whole minutes, so 1–60 s show as 1 min and 0 s as 0 min. For example, 3725 s
    // becomes 63 min and is shown as "1 godz. 3 min".
    val min = (seconds + 59) / 60
    val czas = if (min < 60) "$min min" else "${min / 60} godz. ${min % 60} min"
    // The arrival clock is the device's current time plus the ETA. The 1000L makes the product a
    // Long, so large ETAs don't overflow Int.
    val przyjazd = SimpleDateFormat("HH:mm", PL).format(Date(System.currentTimeMillis() + seconds * 1000L))
    return "ok. $czas · $przyjazd"
}

/** Jedna linia paska o trasie: "Ty → Dom · 3,4 km · ok. 12 min · 14:35". */
private fun tripLine(t: TripLive, myId: String?): String {
    val who = if (t.userId == myId) "Ty" else t.displayName
    // Without remainingM the row shows only the waiting text, even if etaS is known.
    val stats = t.remainingM?.let { dist ->
        listOfNotNull(formatDistance(dist), formatEta(t.etaS)).joinToString(" · ")
    } ?: "czekam na pozycję"
    return "$who → ${t.name} · $stats"
}

/**
 * Panel aktywnych tripów pod mapą:
 * pasek — osoba, dokąd, dystans, czas dojazdu, przyjazd; rozwijalna mapa pokazuje
 * wszystkich jeżdżących naraz (każdy ze swoim śladem i celem). Tapnięcie
 * zwija/rozwija mapę, przycisk końca (tylko przy swoim tripie) wywołuje onEnd.
 */
@Composable
fun TripPanel(
    trips: List<TripLive>,
    myId: String?,
    expanded: Boolean,
    onToggle: () -> Unit,
    onEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var map by remember { mutableStateOf<MapHandle?>(null) }
    // Zbiór jeżdżących, dla którego ostatnio dopasowano kadr — kamera rusza się tylko
    // przy zmianie tego zbioru (ktoś dołączył/zjechał), nie przy samych odświeżeniach pozycji.
    var lastFitted by remember { mutableStateOf<Set<String>>(emptySet()) }

    // Scena mapy: po jednym śladzie, kółku i kropce celu na jeżdżącego.
    val trackArgb = Brand.track.toArgb()
    val dotArgb = Color.argb(200, 20, 20, 20)
    val goalFill = Brand.online.copy(alpha = 0.18f).toArgb()
    val goalStroke = Brand.online.toArgb()
    // Re-runs the whole scene rebuild whenever the map handle or the trips list changes.
    LaunchedEffect(map, trips) {
        // map stays null until VectorMap reports ready, and VectorMap is composed only while
        // expanded.
        val m = map ?: return@LaunchedEffect
        val lines = trips.map { t -> t.track.map { LatLng(it.lat, it.lon) } }
        m.setTrack(lines, trackArgb, dotArgb)
        m.setCircles(trips.map { t -> MapCircle(t.lat, t.lon, t.radiusM, goalFill, goalStroke, 2f) })
        m.setDots(trips.map { t -> MapDot("goal:${t.userId}", t.lat, t.lon, goalStroke, 7f) })
        // Każdy jeżdżący to znacznik w ostatnim punkcie swojego śladu; bez śladu — bez znacznika.
        m.setPeople(trips.mapNotNull { t ->
            val last = t.track.lastOrNull() ?: return@mapNotNull null
            MapPerson(t.userId, t.displayName, last.lat, last.lon, selected = false, faded = false)
        })
        val ids = trips.map { it.userId }.toSet()
        // Sets compare without order, so reordered trips don't move the camera. A newly ready map
        // starts with no fitted set, so it is fitted once.
        if (ids != lastFitted) {
            lastFitted = ids
            // Goal centres are included so each destination stays in frame, even for riders with
            // no track yet.
            val pts = lines.flatten() + trips.map { LatLng(it.lat, it.lon) }
            m.fitTo(pts)
        }
    }

    Surface(modifier = modifier, color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(
            modifier = if (expanded) Modifier.fillMaxSize() else Modifier.fillMaxWidth(),
        ) {
            if (expanded) {
                // weight(1f) gives the map all height left after the trip rows and divider.
                Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    VectorMap(modifier = Modifier.fillMaxSize(), onReady = { map = it; lastFitted = emptySet() })
                }
            }
            trips.forEach { t ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onToggle)
                        .padding(start = 16.dp, top = 2.dp, end = 4.dp, bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        tripLine(t, myId),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    // The end button appears only on the row whose userId equals myId.
                    if (t.userId == myId) {
                        TextButton(onClick = onEnd) { Text("Koniec") }
                    }
                    Icon(
                        if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                        contentDescription = if (expanded) "Zwiń mapę" else "Pokaż mapę",
                        modifier = Modifier.padding(horizontal = 8.dp),
                    )
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}
