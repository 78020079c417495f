package pl.selrobex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import pl.selrobex.app
import pl.selrobex.data.Family
import pl.selrobex.data.Me

/** Karta ustawień udostępniania. */
@Composable
private fun SharingSettings(me: Me, onError: (String) -> Unit) {
    val app = LocalContext.current.app
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    val access = rememberLocationAccess { onError("Bez dostępu do lokalizacji nie da się jej udostępnić") }

    // busy disables both action buttons while a call runs; it is cleared once attempt returns.
    fun set(sharing: Boolean) = scope.launch {
        busy = true
        attempt(onError) { app.backend.setSharing(sharing) }
        busy = false
    }

    SectionTitle("Udostępnianie lokalizacji")
    Text(
        when {
            me.sharingLocked -> "Jako dziecko w rodzinie zawsze udostępniasz lokalizację rodzicom."
            me.sharing -> "Włączone."
            else -> "Wstrzymane. Bliscy widzą Twoją ostatnią pozycję sprzed wstrzymania."
        },
        style = MaterialTheme.typography.bodyMedium,
    )
    // A locked user gets no pause or enable button and no trip section.
    if (!me.sharingLocked) {
        if (me.sharing) {
            OutlinedButton(onClick = { set(false) }, enabled = !busy) { Text("Wstrzymaj teraz") }
        } else {
            // Only turning sharing on goes through access.request, so set(true) waits on the
            // location access flow; pausing needs no access.
            FilledTonalButton(onClick = { access.request { set(true) } }, enabled = !busy) { Text("Włącz udostępnianie") }
        }
        me.trip?.let { trip ->
            Text(
                "W drodze do: ${trip.name}",
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(
                onClick = {
                    scope.launch {
                        busy = true
                        attempt(onError) { app.backend.arrive() }
                        busy = false
                    }
                },
                enabled = !busy,
            ) { Text("Dojechałem/-am do domu") }
        }
    }
}

/** Karta spiętych rodzin z przyciskami wejścia i wyjścia. */
@Composable
private fun FamiliesCard(families: List<Family>, onError: (String) -> Unit) {
    val app = LocalContext.current.app
    val scope = rememberCoroutineScope()
    var joining by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }

    SectionTitle("Twoje rodziny")
    if (families.isEmpty()) {
        Text(
            "Nie jesteś jeszcze w żadnej rodzinie. Wejdź w tę swoją próbną albo dołącz do innej kodem PIN CRU.",
            style = MaterialTheme.typography.bodyMedium,
        )
    } else {
        families.forEach { family ->
            // Próbna rodzina nie ma wyjścia (stała definicja).
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(family.name, style = MaterialTheme.typography.bodyLarge)
                    Text("Rodzina: ${family.members}", style = MaterialTheme.typography.bodySmall)
                }
                if (!family.permanent) {
                    TextButton(onClick = {
                        scope.launch(start = CoroutineStart.UNDISPATCHED) {
                            attempt(onError) { app.backend.leaveFamily(family.id) }
                        }
                    }) { Text("Wyjdź") }
                }
            }
        }
    }

    if (joining) {
        OutlinedTextField(
            value = pin, onValueChange = { pin = it.filter(Char::isDigit).take(6) },
            label = { Text("Kod PIN rodziny (6 cyfr)") },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        )
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Clearing the PIN here means reopening the form starts empty.
            TextButton(onClick = { joining = false; pin = "" }) { Text("Wstecz") }
            Spacer(modifier = Modifier.weight(1f))
            // Enabled only once exactly six digits are entered.
            Button(onClick = {
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    // If joinFamily throws, the resets after it are skipped, so the form stays
                    // open with the PIN still typed.
                    attempt(onError) { app.backend.joinFamily(pin); joining = false; pin = "" }
                }
            }, enabled = pin.length == 6) { Text("Dołącz") }
        }
    } else {
        OutlinedButton(onClick = { joining = true }) { Text("Dołącz do rodziny kodem PIN") }
    }
}
