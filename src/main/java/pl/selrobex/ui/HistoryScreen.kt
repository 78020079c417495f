/*
 * Shows one family member's location history for a single day, picked as today, yesterday or a
 * calendar date within the last KEPT_DAYS days. Changing daysAgo reloads that day's points, and
 * analyze turns them into route segments, a distance and a list of stops. Three effects then keep
 * the rest in step: one fills the place-name cache for each stop, one redraws the track, dots and
 * person marker on the map, and one loads the family zones once. The selected stop index ties the
 * list and the map together: tapping a list row or a "stop:i" dot sets it, and the map then flies
 * to that stop.
 */
package pl.selrobex.ui

import android.graphics.Color
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.maplibre.android.geometry.LatLng
import pl.selrobex.JestemApp
import pl.selrobex.app
import pl.selrobex.data.Family
import pl.selrobex.data.LocationPoint
import pl.selrobex.data.Member
import pl.selrobex.data.Zone

// Historia pozycji: wybór dnia (domyślnie dziś), trasa rysowana na mapie,
// a pod nią lista postojów z nazwami miejsc
// (strefa / pobliski adres / „miejsce bez adresu”).

/** Postój krótszy niż to nie trafia do listy. */
private const val STOP_MIN_MS = 10 * 60_000L
/** Promień, w którym punkty traktowane są jako ten sam postój. */
private const val STOP_RADIUS_M = 100f
/** Ile dni wstecz można wybrać. */
private const val KEPT_DAYS = 30
/** Pozycja rzadziej niż co 30 min = odcinek przerwy, nie ciągła trasa. */
private const val GAP_MS = 30 * 60_000L
/** Krok krótszy niż to nie wlicza się do dystansu (dryf GPS). */
private const val STEP_MIN_M = 30f
/** Pozycje o gorszej dokładności nie wchodzą do trasy. */
private const val MAX_ACCURACY_M = 100.0

/** Trasa dnia: odcinki, postoje, przebyty dystans (m) oraz pierwsza i ostatnia pozycja. */
internal data class Route(
    val segments: List<List<LatLng>>,
    val stops: List<Stop>,
    val distanceM: Float,
    val first: LocationPoint?,
    val last: LocationPoint?,
)

/** Pozycje osoby z przedziału [from]–[to] (ms), z serwera. */
suspend fun JestemApp.loadPoints(family: Family, person: Member, from: Long, to: Long): List<LocationPoint> =
    api.locationHistory(family.id, person.userId, from, to)

/** Godzina w formacie HH:mm. */
internal fun hhmm(t: Long): String = SimpleDateFormat("HH:mm", PL).format(Date(t))

/** Trasa dnia: odcinki przerywane przerwami czasowymi, przebyty dystans i postoje. */
internal fun analyze(raw: List<LocationPoint>, isToday: Boolean): Route {
    // Points with no accuracy count as 0 m and are kept, so only fixes explicitly worse than 100 m
    // are dropped; everything below, including first/last, uses this filtered list.
    val pts = raw.filter { (it.accuracy ?: 0.0) <= MAX_ACCURACY_M }
    // prawie zatrzymany (< 30 m od poprzednika) nie liczy się
    // do przebytego dystansu
    val segments = mutableListOf<MutableList<LatLng>>()
    var dist = 0f
    pts.forEachIndexed { i, p ->
        val prev = pts.getOrNull(i - 1)
        // A gap splits the line but adds nothing to the distance, because the jump across it is
        // never measured.
        if (prev == null || p.recordedAt - prev.recordedAt > GAP_MS) {
            // pierwszy punkt albo przerwa: nowy odcinek, bez linii przez
            // czas bez pozycji
            segments += mutableListOf<LatLng>()
        } else {
            val seg = distanceM(prev.lat, prev.lon, p.lat, p.lon)
            // Only steps of at least 30 m are added, e.g. steps of 12, 45 and 20 m add just 45 m.
            if (seg >= STEP_MIN_M) dist += seg
        }
        // The first iteration always opens a segment, so segments.last() is never called on an
        // empty list.
        segments.last() += LatLng(p.lat, p.lon)
    }
    val stops = mutableListOf<Stop>()
    var i = 0
    // Greedy clustering: each cluster is anchored on pts[i], not on a moving centre, and grows
    // only while consecutive points stay within 100 m of that anchor; the first point outside ends
    // it, even if later points come back.
    while (i < pts.size) {
        var j = i
        while (j + 1 < pts.size &&
            distanceM(pts[i].lat, pts[i].lon, pts[j + 1].lat, pts[j + 1].lon)
            <= STOP_RADIUS_M
        ) j++
        // koniec pobytu: ostatni punkt skupiska, a gdy po nim jest
        // przerwa — czas kolejnej pozycji
        val nextAt = pts.getOrNull(j + 1)?.recordedAt
        // Example: cluster points at 10:00 and 10:12, next fix at 10:50 (38 min later, over
        // GAP_MS), so the stop runs 10:00–10:50 and passes the 10-minute minimum.
        val end = if (nextAt != null && nextAt - pts[j].recordedAt > GAP_MS) nextAt
            else pts[j].recordedAt
        // ostatni postój dziś jest otwarty: zostaje mimo krótszego czasu,
        // jeśli ma więcej niż jeden punkt
        val open = j + 1 >= pts.size && isToday
        // The open case needs j > i, so a lone final point today is never listed.
        if (end - pts[i].recordedAt >= STOP_MIN_MS || (open && j - i > 0)) {
            val cluster = pts.subList(i, j + 1)
            stops += Stop(
                lat = cluster.map { it.lat }.average(),
                lon = cluster.map { it.lon }.average(),
                fromMs = pts[i].recordedAt,
                toMs = end,
                openEnded = open,
            )
            // An accepted cluster is skipped as a whole, so stops never share points.
            i = j + 1
        } else {
            // A rejected cluster advances by only one point, so a shorter cluster anchored on the
            // next point is tried too.
            i++
        }
    }
    // first and last are null only when no point survived the accuracy filter.
    return Route(segments, stops, dist, pts.firstOrNull(), pts.lastOrNull())
}

internal fun duration(ms: Long): String {
    val min = ms / 60_000
    // Minutes are truncated, e.g. 5_400_000 ms gives 90 min, shown as "1 godz. 30 min"; 59 999 ms
    // gives "0 min".
    return if (min >= 60) "${min / 60} godz. ${min % 60} min" else "$min min"
}

/** Pełnoekranowa historia osoby; wstecz zamyka ekran. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(family: Family, person: Member, onDismiss: () -> Unit) {
    // System back runs the same onDismiss as the toolbar arrow.
    BackHandler(onBack = onDismiss)
    Surface(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(person.displayName) },
                    navigationIcon = {
                        IconButton(onClick = onDismiss) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    },
                )
            },
        ) { padding ->
            HistoryContent(family, person, Modifier.padding(padding))
        }
    }
}

/** Zakładka Historia: pasek osób i historia wybranej osoby (domyślnie własna). */
@Composable
fun HistoryTab(family: Family, live: FamilyLive, selectedPersonId: String?, onPersonSelected: (String) -> Unit) {
    val me = LocalContext.current.app.session.userId
    // An id that is empty or not a member falls back to the user's own history.
    val person = family.members.firstOrNull { it.userId == selectedPersonId }
        ?: family.members.firstOrNull { it.userId == me }
    Column(Modifier.fillMaxSize()) {
        // A second tap on the chosen person (null) keeps the choice.
        PeopleStrip(family, live, person?.userId) { id -> id?.let(onPersonSelected) }
        // Keyed by person, so the day, points and selection start afresh for each person.
        person?.let { p -> key(p.userId) { HistoryContent(family, p, Modifier.weight(1f)) } }
    }
}

/** Historia pozycji osoby z wybranego dnia: mapa z trasą i lista postojów. */
@Composable
fun HistoryContent(
    family: Family,
    person: Member,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    val app = ctx.app
    var daysAgo by remember { mutableIntStateOf(0) }  // 0 = dziś, 1 = wczoraj, 2+ = wybrana data
    var pickDate by remember { mutableStateOf(false) }
    // null means the day is still loading; after a load it is never null, even on failure.
    var points by remember { mutableStateOf<List<LocationPoint>?>(null) }
    var zones by remember { mutableStateOf<List<Zone>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set by VectorMap's onReady; the drawing effect does nothing until it arrives.
    var map by remember { mutableStateOf<MapHandle?>(null) }
    // zaznaczony postój: mapa leci do niego
    var selected by remember { mutableStateOf<Int?>(null) }
    // nazwa miejsca per postój; klucz = zaokrąglone współrzędne
    val places = remember { mutableStateMapOf<String, String>() }

    LaunchedEffect(Unit) {
        // A failure keeps the empty list, so every stop falls back to an address or "miejsce bez
        // adresu".
        runCatching { app.api.familyZones(family.id) }.onSuccess { zones = it }
    }

    fun placeOf(s: Stop): String {
        // The key format must match the one used when filling places; until a name is stored the
        // row shows an ellipsis.
        val key = "%.4f,%.4f".format(Locale.US, s.lat, s.lon)
        return places[key] ?: "\u2026"
    }

    // A new day clears the old points, error and selection first, so the spinner shows and stale
    // stop indexes are not kept.
    LaunchedEffect(daysAgo) {
        points = null
        error = null
        selected = null
        val from = dayStart(daysAgo)
        // For today the range ends a minute past now; other days end at the next local midnight.
        val to = if (daysAgo == 0) System.currentTimeMillis() + 60_000
                 else dayStart(daysAgo - 1)
        // The error lambda stores a message, and a missing result becomes an empty list so route
        // is still built and loading ends.
        points = attempt({ error = it }) {
            app.loadPoints(family, person, from, to)
        } ?: emptyList()
    }

    // daysAgo is read when points change, so the last stop of today is analyzed as open-ended.
    val route = remember(points) { points?.let { analyze(it, daysAgo == 0) } }

    // nazwy miejsc: sekwencyjnie i raz na postój; trafiona strefa wygrywa
    // z adresem
    LaunchedEffect(route, zones) {
        // Lookups run one after another inside a single coroutine; a new route or zone list
        // cancels the loop and starts again.
        for (s in route?.stops ?: return@LaunchedEffect) {
            val key = "%.4f,%.4f".format(Locale.US, s.lat, s.lon)
            // places survives day changes, so a stop whose coordinates round to the same key, e.g.
            // 52.22977 → "52.2298", reuses the earlier name.
            if (key in places) continue
            val hit = zoneAt(zones, person.userId, s.lat, s.lon)
            places[key] = when {
                hit != null -> {
                    val owner = family.members.find { it.userId == hit.userId }
                    // The owner's name is added only when the zone belongs to another member who
                    // is still in the family list.
                    if (hit.userId != person.userId && owner != null)
                        "strefa ${hit.name} \u00b7 ${owner.displayName}"
                    else "strefa ${hit.name}"
                }
                else -> nearbyAddress(ctx, s.lat, s.lon) ?: "miejsce bez adresu"
            }
        }
    }

    // trasa, kropki postojów i ostatnia pozycja na mapie; zaznaczony postój
    // — przelot do niego, inaczej widok całej trasy
    val trackColor = Brand.track.toArgb()
    val casingColor = Color.argb(200, 20, 20, 20)
    val stopColor = MaterialTheme.colorScheme.tertiary.toArgb()
    val startColor = Brand.online.toArgb()
    // Reruns when the map becomes ready, the route changes or the selection changes.
    LaunchedEffect(map, route, selected) {
        val h = map ?: return@LaunchedEffect
        val r = route
        // While loading, all three layers are emptied so the previous day is not left on the map.
        if (r == null) {
            h.setTrack(emptyList(), trackColor, casingColor)
            h.setDots(emptyList())
            h.setPeople(emptyList())
            return@LaunchedEffect
        }
        h.setTrack(r.segments, trackColor, casingColor)
        h.setDots(buildList {
            r.first?.let { add(MapDot("start", it.lat, it.lon,
                startColor, 6f)) }
            // Dot ids "start" and "stop:i" must stay in this form, because onDotClick parses "stop:"
            // back into the list index.
            r.stops.forEachIndexed { i, s -> add(MapDot("stop:$i", s.lat, s.lon,
                stopColor, 7f.let { if (selected == i) 10f else it })) }
        })
        // osoba w ostatniej pozycji trasy
        val v = r.last?.let { p -> MapPerson(person.userId, person.displayName,
            p.lat, p.lon, false, false) }
        h.setPeople(listOfNotNull(v))
        // A selected stop gets a fly-to at zoom 15; without one, or with an index beyond the stop
        // list, the view fits every point of every segment.
        selected?.let { r.stops.getOrNull(it) }?.let { h.flyTo(it.lat, it.lon, CLOSE_ZOOM) }
            ?: h.fitTo(r.segments.flatten())
    }

    Column(modifier.fillMaxSize()) {
        // dziś, wczoraj albo dowolny dzień z kalendarza
        Row(
            Modifier.fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Tapping a chip only changes daysAgo; the load effect keyed on it does the rest.
            FilterChip(daysAgo == 0, { daysAgo = 0 }, label = { Text("Dzisiaj") })
            FilterChip(daysAgo == 1, { daysAgo = 1 }, label = { Text("Wczoraj") })
            FilterChip(
                daysAgo >= 2, { pickDate = true },
                label = { Text(if (daysAgo >= 2) dayLabel(daysAgo) else "Wybierz dzie\u0144") },
                leadingIcon = { Icon(Icons.Filled.DateRange, contentDescription = null) },
            )
        }
        // Picking closes the dialog in the same step that sets the new day.
        if (pickDate) DayPicker(daysAgo, onPick = { daysAgo = it; pickDate = false },
            onDismiss = { pickDate = false })
        if (points == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // mapa wypełnia resztę miejsca
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // A tap on "start" survives removePrefix unchanged, fails toIntOrNull and is ignored.
            VectorMap(
                Modifier.fillMaxSize(),
                onReady = { map = it },
                onDotClick = { id -> id.removePrefix("stop:").toIntOrNull()?.let {
                    selected = it
                } },
            )
        }
        // The summary and stop list are capped at 280 dp so the map keeps the rest of the column.
        Column(
            Modifier.fillMaxWidth()
                .heightIn(max = 280.dp)
                .navigationBarsPadding()
        ) {
            Text(
                when {
                    error != null -> error ?: ""
                    route == null -> "Wczytywanie\u2026"
                    // If first exists then last does too, since both come from the same non-empty
                    // list.
                    route.first == null -> "Brak zapisanych pozycji tego dnia"
                    else -> "${km(route.distanceM)} \u00b7 ${hhmm(route.first.recordedAt)}" +
                        "\u2013${hhmm(route.last!!.recordedAt)} \u00b7 postoje: ${route.stops.size}"
                },
                Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold,
            )
            // lista postojów; tap zaznacza postój na mapie
            val rt = route
            if (rt != null && rt.stops.isNotEmpty()) {
                LazyColumn {
                    // The row index i is the same index used for the dot id and for selected.
                    itemsIndexed(rt.stops) { i, s ->
                        ListItem(
                            headlineContent = { Text(placeOf(s)) },
                            supportingContent = {
                                Text("${hhmm(s.fromMs)}\u2013${hhmm(s.toMs)} \u00b7 ${duration(s.toMs - s.fromMs)}")
                            },
                            leadingContent = { Text("${i + 1}", fontWeight = FontWeight.Bold) },
                            colors = if (selected == i)
                                ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
                            else ListItemDefaults.colors(),
                            modifier = Modifier.clickable { selected = i },
                        )
                    }
                }
            }
        }
    }
}

private val PL = Locale("pl", "PL")

/** Etykieta dnia: "Dziś"/"Wczoraj", dalsze dni z datą. */
private fun dayLabel(daysAgo: Int): String = when (daysAgo) {
    0 -> "Dzi\u015b"
    1 -> "Wczoraj"
    else -> SimpleDateFormat("EEE d.MM", PL).format(Date(dayStart(daysAgo)))
}

/** Wybór dnia z ostatnich [KEPT_DAYS] dni. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DayPicker(current: Int, onPick: (Int) -> Unit, onDismiss: () -> Unit) {
    // DatePicker operuje na północy UTC danego dnia
    fun utcOf(ms: Long): Long {
        // Copies the local calendar date into UTC midnight of the same year, month and day; using
        // local midnight directly would fall on the previous UTC day in zones ahead of UTC.
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        }.timeInMillis
    }

    val today = utcOf(dayStart(0))
    val maxDays = KEPT_DAYS - 1
    // With KEPT_DAYS = 30 the oldest selectable day is 29 days back, so today plus 29 earlier days
    // gives 30 choices.
    val oldest = utcOf(dayStart(maxDays))
    val state = rememberDatePickerState(
        initialSelectedDateMillis = utcOf(dayStart(current)),
        selectableDates = object : SelectableDates {
            // Both ends are inclusive, matching the UTC-midnight values the picker passes in.
            override fun isSelectableDate(utcTimeMillis: Long) =
                utcTimeMillis in oldest..today
        },
    )
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                // liczba dni wstecz od dziś (obie daty to północ UTC)
                state.selectedDateMillis?.let { sel -> onPick(((today - sel) / 86_400_000L).toInt()) }
                    ?: onDismiss()
            }) { Text("Wybierz") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Anuluj") } },
    ) { DatePicker(state = state, showModeToggle = false) }
}

/** Północ lokalna [daysAgo] dni wstecz, w epoce ms. */
private fun dayStart(daysAgo: Int): Long = Calendar.getInstance().run {
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    // Calendar carries the subtraction across month and year boundaries, and the time is set
    // before it, so the result is local midnight even on days with a clock change.
    add(Calendar.DAY_OF_YEAR, -daysAgo)
    timeInMillis
}

/**
 * Below 1000 m whole metres are shown, e.g. 850.7 gives "850 m"; above, one decimal in the Polish
 * locale, e.g. 1534 gives "1,5 km".
 */
private fun km(m: Float): String = if (m < 1000) "${m.toInt()} m"
    else String.format(PL, "%.1f km", m / 1000f)
