package pl.selrobex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.selrobex.getApp

@Composable
fun HelpPage() {
    val sections = listOf(
        "Kwadrat u góry ekranu" to
            "Zielony – udostępniasz lokalizację albo trasę do celu. Szary – wyłączona. Pomarańczowy – telefon nie daje dostępu do lokalizacji. Stuknij, aby włączyć lub wyłączyć udostępnianie albo wybrać cel.",
        "Do celu" to
            "Wybierz strefę lub wpisz adres, a potem osobę lub grupę. W tym czacie widać mapę z trasą, odległość i czas dotarcia, a rozmowa toczy się dalej pod mapą. Po dotarciu trasa znika, a czat dostaje wiadomość „Jestem na miejscu”.",
        "Znaczek przy osobie" to
            "Zielony – pozycja z ostatnich 30 minut. Pomarańczowy – starsza pozycja. Szary – udostępnianie wstrzymane (widać ostatnią pozycję) lub brak pozycji.",
        "Mapa" to
            "Pod mapą są wszystkie osoby. Stuknij osobę, aby zobaczyć jej kartę: napisz prywatnie albo obejrzyj historię tras.",
        "Czaty" to
            "Grupy i czat całej rodziny mają podświetlone tło, rozmowy prywatne – zwykłe. Przyciskiem + w czacie wyślesz zdjęcie, film lub wiadomość głosową.",
        "SOS" to
            "Wysyła alarm z pozycją, godziną i stanem baterii osobom wybranym w menu Udostępnianie lokalizacji. Przychodzi zawsze, także przy otwartym czacie.",
        "Historia" to
            "Trasy Twoje i osób, które udostępniają lokalizację: dziś, wczoraj albo wybrany dzień z ostatnich 30 dni.",
        "Bateria" to
            "Lokalizacja pochodzi tylko z GPS. Gdy telefon leży, GPS sprawdza pozycję mniej więcej co 15 minut; w ruchu co minutę.",
        "Udostępnianie lokalizacji" to
            "Możesz ukryć się przed wybranymi osobami – nadal będziecie pisać. Dzieci zawsze pokazują lokalizację rodzicom. Tu też wybierasz, kto dostaje Twój SOS.",
        "Zarządzanie grupami" to
            "Twoje grupy: usuwasz je, usuwasz z nich osoby, dodajesz kogoś z rodziny albo zapraszasz nową osobę kodem.",
    )
    // spacedBy puts 4dp between every child, so each title sits 4dp above its body as well as
    // between sections. This Column adds no scrolling of its own.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each pair destructures to title and body, and list order is display order.
        sections.forEach { (title, body) ->
            SectionTitle(title)
            Text(body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun AboutPage() {
    val context = LocalContext.current
    val app = context.getApp()
    // Installed version name, or "?" when it can't be read
    val version = remember {
        // runCatching absorbs NameNotFoundException, and versionName itself may be null, so both
        // cases end at the "?" fallback.
        runCatching {
            // getPackageInfo(String, Int) is deprecated from API 33 in favour of the
            // PackageInfoFlags overload. Flags of 0 ask for no extra fields, since only
            // versionName is read.
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "?"
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        BrandLogo(88.dp)
        // The version follows the name, e.g. "Daj znać! 1.4", or "Daj znać! ?" when unreadable.
        Text("Daj znać! $version", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        Text(
            "Daj znać! – rodzinny komunikator z lokalizacją. Dane zostają na prywatnym serwerze rodziny.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        SectionTitle("Serwer")
        // Shows the server address the current session talks to.
        Text(app.session.baseUrl, style = MaterialTheme.typography.bodyMedium)
        // OpenStreetMap's licence requires this credit wherever its map data is shown.
        Text("Mapy © OpenStreetMap, OpenFreeMap", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
