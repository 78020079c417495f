/*
 * Defines the app's Material 3 AlertDialogs in Jetpack Compose: free-text entry, joining a family
 * by invite code with location-sharing consent, choosing a role, showing and sharing an invite
 * code, confirming an SOS alert, and picking family members for a group. Each dialog keeps its
 * input in remembered state local to its composition and hands results back only through
 * callbacks, so the caller decides when to show or drop it. The caller's onDismiss runs on a tap
 * outside, on back, and from the cancel button. Confirm buttons stay disabled until the input
 * passes that dialog's checks, so callers get input that is already trimmed, filtered or
 * length-capped.
 */
package pl.selrobex.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.selrobex.data.Invite
import pl.selrobex.data.Member

/**
 * Asks for one line of text. Each edit is cut to 60 characters, so pasting 100 keeps the first 60.
 * Confirm is enabled only for non-blank text and passes it trimmed, so "  Ala " arrives as "Ala"
 * and "   " cannot be confirmed.
 */
@Composable
fun TextInputDialog(
    title: String,
    label: String,
    initialText: String = "",
    confirmText: String = "OK",
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The remember has no key, so initialText is read only on first composition; a later change of
    // the argument does not reset what the user typed.
    var text by remember { mutableStateOf(initialText) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.take(60) },
                label = { Text(label) },
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(text.trim()) }, enabled = text.isNotBlank()) {
                Text(confirmText)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Anuluj") } },
    )
}

/**
 * Collects an invite code and requires explicit consent to location sharing before onJoin can
 * fire; the join button needs both the consent tick and exactly 8 characters.
 */
@Composable
fun JoinDialog(onDismiss: () -> Unit, onJoin: (code: String) -> Unit) {
    var code by remember { mutableStateOf("") }
    var consent by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Dołącz do rodziny") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Wpisz 8-znakowy kod zaproszenia od kogoś z rodziny.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Input is uppercased, stripped of anything but letters and digits, then cut to 8,
                // so "ab-12 cd34x" becomes "AB12CD34". Because of the filter, the 8-character
                // check on the button counts only those characters.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.uppercase().filter(Char::isLetterOrDigit).take(8) },
                    label = { Text("Kod zaproszenia") },
                    singleLine = true,
                )
                // The whole row is the toggle target, so tapping the long consent text also flips
                // it. The Checkbox gets a null onCheckedChange so it does not handle clicks
                // itself, which avoids a double toggle and leaves one accessibility node with the
                // checkbox role.
                Row(
                    Modifier.toggleable(value = consent, role = Role.Checkbox, onValueChange = { consent = it }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = consent, onCheckedChange = null)
                    Text(
                        "Zgadzam się, aby rodzice w tej rodzinie widzieli moją lokalizację. " +
                            "Zawsze będę widzieć powiadomienie o udostępnianiu. " +
                            "Dorośli mogą je w każdej chwili wstrzymać, dzieci nie.",
                        modifier = Modifier.padding(start = 4.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onJoin(code) }, enabled = consent && code.length == 8) { Text("Dołącz") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Anuluj") } },
    )
}

/**
 * Hint text per role key; the keys must match the list RoleDialog iterates, since getValue throws
 * NoSuchElementException for a key that is absent.
 */
private val ROLE_HINTS = mapOf(
    "child" to "Widzi tylko siebie. Nie może wyłączyć udostępniania lokalizacji.",
    "adult" to "Osoba dorosła (18+). Widzi rodziców i dorosłych, sama decyduje o udostępnianiu.",
    "parent" to "Widzi całą rodzinę i może zapraszać kolejne osoby.",
)

/**
 * Single-choice role picker that starts on "child"; its confirm button is always enabled, so
 * pressing it at once reports "child".
 */
@Composable
fun RoleDialog(onDismiss: () -> Unit, onChosen: (role: String) -> Unit) {
    var selectedRole by remember { mutableStateOf("child") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Z kim się dzielisz?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Fixed order of the options shown; each key is also looked up in ROLE_HINTS and
                // passed to roleName.
                listOf("child", "adult", "parent").forEach { key ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .selectable(selected = selectedRole == key, role = Role.RadioButton) {
                                selectedRole = key
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null because the row's selectable modifier handles the tap
                        // and carries the radio-button role.
                        RadioButton(selected = selectedRole == key, onClick = null)
                        Column(Modifier.padding(start = 8.dp, top = 6.dp, bottom = 6.dp)) {
                            // Only the first character of roleName's result is uppercased; the
                            // rest is left as returned.
                            Text(roleName(key).replaceFirstChar { it.uppercase() }, fontWeight = FontWeight.SemiBold)
                            Text(ROLE_HINTS.getValue(key), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onChosen(selectedRole) }) { Text("Dalej") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Anuluj") } },
    )
}

/**
 * Shows an issued invite code and offers to share it. A non-null groupName switches both the
 * on-screen text and the shared message to the group variant. Sending builds an ACTION_SEND
 * plain-text intent wrapped in a chooser, so the user picks the target app.
 */
@Composable
fun InviteCodeDialog(invite: Invite, onDismiss: () -> Unit) {
    // The context is read during composition because composition locals cannot be read inside the
    // onClick lambda; the lambda captures this value.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Kod do przekazania") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(invite.code, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
                // With a group, the text says that people not yet in the family join with
                // invite.role; without one, only the role is stated.
                if (invite.groupName != null) {
                    Text(
                        "Do grupy ${invite.groupName}. " +
                            "Kto nie jest jeszcze w rodzinie, dołączy jako: ${roleName(invite.role)}.",
                    )
                    Text("Kod jest jednorazowy i ważny 48 godzin.")
                } else {
                    Text("Rola: ${roleName(invite.role)}. Kod jest jednorazowy i ważny 48 godzin.")
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(
                        Intent.EXTRA_TEXT,
                        if (invite.groupName != null) {
                            "Dołącz do grupy ${invite.groupName} w aplikacji Daj znać! Kod: ${invite.code}"
                        } else {
                            "Dołącz do naszej rodziny w aplikacji Daj znać! Kod: ${invite.code}"
                        },
                    )
                context.startActivity(Intent.createChooser(send, "Wyślij kod"))
            }) { Text("Wyślij") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Gotowe") } },
    )
}

/**
 * Confirms sending an SOS. recipients has three states: null while the list is still being
 * resolved, empty when nobody is set up to receive SOS, and otherwise the names to show. The send
 * button is enabled only for a non-empty list, so onConfirm cannot fire while loading or with
 * nobody to alert.
 */
@Composable
fun SosDialog(
    recipients: List<String>?,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Wyślij alarm SOS?") },
        text = {
            Text(
                when {
                    // The null check comes first; the later branches rely on it to use recipients
                    // as non-null.
                    recipients == null -> "Sprawdzam, kto dostanie alarm…"
                    recipients.isEmpty() ->
                        "Nikt nie jest wybrany do SOS. Wybierz osoby w Ustawieniach " +
                            "→ Kto dostaje SOS."
                    else ->
                        "Alarm z Twoją pozycją, godziną i stanem baterii dostaną: " +
                            "${recipients.joinToString(", ")}."
                }
            )
        },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                enabled = !recipients.isNullOrEmpty(),
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) { Text("Wyślij SOS") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Anuluj") } },
    )
}

/**
 * Show the other members of the family as a checklist, optionally asking for a
 * label first.
 */
@Composable
fun MemberPickerDialog(
    title: String,
    candidates: List<Member>,
    askName: Boolean,
    confirmText: String,
    onDismiss: () -> Unit,
    onConfirm: (name: String, chosen: List<String>) -> Unit,
) {
    // The name is checked only when askName is true. Confirm needs at least one chosen member and,
    // with askName, a non-blank name. The name is passed trimmed, and is an empty string when no
    // name was asked.
    var name by remember { mutableStateOf("") }
    // Holds chosen userIds as an immutable set that is replaced on each toggle, so the state
    // object sees a new value and recomposes. The Set plus and minus operators keep insertion
    // order, so the list given to onConfirm follows the order of ticking.
    var chosen by remember { mutableStateOf(setOf<String>()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (askName) {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it.take(60) },
                        label = { Text("Nazwa grupy (np. 'wnuki')") },
                        singleLine = true,
                    )
                }
                if (candidates.isEmpty()) {
                    Text("Nie ma tu nikogo więcej do dodania.", style = MaterialTheme.typography.bodyMedium)
                } else {
                    Text("Kto będzie w grupie?", style = MaterialTheme.typography.labelLarge)
                }
                // Caps the list at 320dp so a long family scrolls inside the dialog instead of
                // stretching it.
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    // userId is the item key, so rows keep their identity if candidates change.
                    // LazyColumn throws if two candidates share a userId.
                    items(candidates, key = { it.userId }) { member ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .toggleable(
                                    value = member.userId in chosen,
                                    role = Role.Checkbox,
                                    onValueChange = {
                                        chosen = if (member.userId in chosen) chosen - member.userId
                                        else chosen + member.userId
                                    },
                                )
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // As in JoinDialog, the row's toggleable handles taps, so the Checkbox
                            // only displays the state.
                            Checkbox(checked = member.userId in chosen, onCheckedChange = null)
                            Column(Modifier.padding(start = 8.dp)) {
                                // A member without displayName falls back to the role name, so
                                // that row shows the role on both lines.
                                Text(
                                    member.displayName ?: roleName(member.role),
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Text(roleName(member.role), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(name.trim(), chosen.toList()) },
                enabled = chosen.isNotEmpty() && (!askName || name.isNotBlank()),
            ) { Text(confirmText) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Anuluj") } },
    )
}
