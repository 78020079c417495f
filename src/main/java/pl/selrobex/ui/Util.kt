package pl.selrobex.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import pl.selrobex.data.ApiException
import pl.selrobex.data.LocationPoint

/** Tłumaczy wyjątek sieciowy na komunikat po polsku dla użytkownika. */
fun errorText(e: Throwable): String = when (e) {
    is ApiException -> when (e.error) {
        "username_taken" -> "Ta nazwa użytkownika jest zajęta"
        "invalid_credentials" -> "Nieprawidłowy login lub hasło"
        "invalid_invite" -> "Kod zaproszenia jest nieprawidłowy lub wygasł"
        "consent_required" -> "Wymagana jest zgoda na udostępnianie lokalizacji"
        "sharing_paused" -> "Udostępnianie lokalizacji jest wstrzymane"
        "already_member" -> "Już należysz do tej rodziny"
        "home_exists" -> "Masz już strefę Dom – zmień ją zamiast dodawać drugą"
        "zone_limit" -> "Możesz mieć najwyżej 20 stref"
        "not_family_member" -> "Do grupy można dodać tylko osoby z rodziny"
        "creator_only" -> "Tylko osoba, która założyła grupę, może usuwać innych"
        "direct_chat" -> "W rozmowie prywatnej nie można zmieniać osób"
        "unsupported_type" -> "Nieobsługiwany format pliku"
        "file_too_large" -> "Plik jest za duży"
        "not_found" -> "Nie znaleziono – może ktoś to usunął"
        "parents_only" -> "Tylko rodzic może to zrobić"
        "sharing_locked" -> "Dzieci nie mogą wyłączyć udostępniania lokalizacji"
        "no_sos_contacts" -> "Nikt nie jest wybrany do SOS – ustaw to w Ustawieniach"
        "too_long" -> "Nagranie jest za długie"
        else -> when (e.code) {
            // Reached only when the error string matches none of the cases above, so a bare 400 is
            // read as a login or password validation failure.
            400 -> "Nieprawidłowe dane (login 3–32 znaki, hasło min. 8 znaków)"
            else -> "Błąd serwera (${e.code})"
        }
    }
    is IllegalArgumentException -> "Nieprawidłowy adres serwera"
    else -> "Brak połączenia z serwerem"
}

/** Wykonuje [block]; przy błędzie przekazuje komunikat do [onError] i zwraca null. */
suspend fun <T> attempt(onError: (String) -> Unit, block: suspend () -> T): T? = try {
    // CancellationException must be caught before Exception, because the broader catch would
    // otherwise swallow cancellation.
    block()
} catch (e: CancellationException) {
    // Współprogramy anulowane nie są błędem użytkownika – przepuść dalej.
    throw e
} catch (e: Exception) {
    // Null signals failure only if block never returns null on its own.
    onError(errorText(e))
    null
}

/** Nazwa roli po polsku, do prezentacji w UI. */
fun roleName(role: String): String = when (role) {
    "parent" -> "rodzic"
    "adult" -> "dorosły"
    "child" -> "dziecko"
    else -> role
}

/** Liczba osób z polską odmianą: 1 osoba, 2–4 osoby (poza 12–14), reszta osób. */
fun peopleCount(n: Int): String = when {
    n == 1 -> "1 osoba"
    n % 10 in 2..4 && n % 100 !in 12..14 -> "$n osoby"
    else -> "$n osób"
}

fun formatTime(t: Long): String =
    SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()).format(Date(t))

/** Czytelny czas zdarzenia: godzina dla dzisiaj, data dla starszych. */
fun formatShortTime(t: Long): String {
    // isToday compares against the device's current day in the default time zone.
    val pattern = if (DateUtils.isToday(t)) "HH:mm" else "d MMM"
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(t))
}

/**
 * Względny opis ostatniej lokalizacji, np. "przed chwilą · ±5 m · bateria 73%".
 * [now] to chwila, od której liczona jest względność.
 */
fun describeLocation(l: LocationPoint, now: Long): String =
    buildString {
        // The minimum resolution is one minute, so shorter spans are not shown in seconds.
        append(DateUtils.getRelativeTimeSpanString(l.recordedAt, now, DateUtils.MINUTE_IN_MILLIS))
        // For example, accuracy 4.6 gives " · ±5 m". A null accuracy or battery leaves its part
        // out.
        l.accuracy?.let { append(" · ±${it.roundToInt()} m") }
        l.battery?.let { append(" · bateria $it%") }
    }

/** Otwiera miejsce dowolną nawigacją (geo: URI), z awaryjnym linkiem do OSM. */
fun openInMaps(ctx: Context, lat: Double, lon: Double, label: String) {
    // The label is encoded so that spaces or parentheses cannot break the q= part. For example,
    // 52.1, 21.0 and "Dom" give geo:52.1,21.0?q=52.1,21.0(Dom).
    val uri = Uri.parse("geo:$lat,$lon?q=$lat,$lon(${Uri.encode(label)})")
    try {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (_: ActivityNotFoundException) {
        // This is used when no app handles geo:, and it opens the map centered on the point at
        // zoom 17.
        val web = Uri.parse("https://www.openstreetmap.org/?mlat=$lat&mlon=$lon#map=17/$lat/$lon")
        ctx.startActivity(Intent(Intent.ACTION_VIEW, web))
    }
}

/** Bieżący poziom baterii w %, a gdy spoza zakresu 0–100 — null. */
fun batteryLevel(ctx: Context): Int? {
    val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
    val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    // Out-of-range readings, such as Integer.MIN_VALUE for an unsupported property, become null.
    return level.takeIf { it in 0..100 }
}
