package pl.selrobex.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pl.selrobex.data.SosContact
import pl.selrobex.getApp

@Composable
fun SosSettings(onError: (String) -> Unit) {
    val context = LocalContext.current
    val app = context.getApp()
    val scope = rememberCoroutineScope()
    // Null means still loading and is kept apart from an empty list.
    var contacts by remember { mutableStateOf<List<SosContact>?>(null) }
    var sending by remember { mutableStateOf(false) }

    // A null from attempt falls back to an empty list, so a failed load shows the "nobody yet"
    // text instead of a spinner that never ends.
    LaunchedEffect(Unit) { contacts = attempt(onError) { app.loadSosContacts() } ?: emptyList() }

    SectionTitle("Kto dostaje SOS", Modifier.padding(top = 16.dp))
    Text(
        "Wybrane osoby dostaną alarm z Twoją pozycją, godziną i stanem baterii.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Local copy so the null checks below smart-cast.
    val list = contacts
    if (list == null) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    } else if (list.isEmpty()) {
        Text("W Twoich rodzinach nie ma jeszcze nikogo innego.", style = MaterialTheme.typography.bodyMedium)
    } else {
        list.forEach { contact ->
            ListRow(
                onClick = if (sending) {
                    // No click handler while a save runs, so saves never overlap.
                    null
                } else {
                    {
                        // Toggle this contact and keep the ids of everyone still chosen
                        val chosen =
                            list.filter { if (it.userId == contact.userId) !it.chosen else it.chosen }
                                .map { it.userId }
                        scope.launch {
                            sending = true
                            // Only a non-null result replaces the list, so a failed save leaves
                            // every checkbox as it was.
                            attempt(onError) { app.saveSosContacts(chosen) }?.let { contacts = it }
                            sending = false
                        }
                    }
                },
            ) {
                // A null onCheckedChange leaves the row click as the only way to toggle.
                Checkbox(checked = contact.chosen, onCheckedChange = null)
                Avatar(contact.displayName, contact.userId, 32.dp, Modifier.padding(start = 8.dp))
                Text(contact.displayName, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(start = 12.dp))
            }
        }
    }
    // Warns only when contacts exist but none is chosen.
    if (list != null && list.isNotEmpty() && list.none { it.chosen }) {
        Text(
            "Nikt nie jest wybrany – SOS nie zostanie wysłany.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
    }
}
