/*
 * A Compose screen that either logs a user in or registers a new account, optionally joining a
 * family with an 8-character invite code. Field values live in saveable state, and `canSubmit`
 * gates the button on them. `submit` runs the API call in a coroutine, writes the token, user id
 * and `hadAccount` into the session, and for a registration with a full code tries `acceptInvite`.
 * It then calls `app.onLoggedIn` and finally the caller's `onLoggedIn`. A failed invite is
 * reported but never cancels the login.
 */
package pl.selrobex.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pl.selrobex.app

/**
 * `onLoggedIn` is invoked only after authentication succeeded and the session was filled, and
 * always after `app.onLoggedIn`.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    val context = LocalContext.current
    val app = context.app
    val scope = rememberCoroutineScope()
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var displayName by rememberSaveable { mutableStateOf("") }
    var inviteCode by rememberSaveable { mutableStateOf("") }
    var inviteConsent by rememberSaveable { mutableStateOf(false) }
    // Na drugim urządzeniu (konto już istnieje) domyślnie logujemy się,
    // a rejestracja jest wtórną opcją. Na świeżej instalacji odwrotnie.
    var isRegister by rememberSaveable { mutableStateOf(!app.session.hadAccount) }
    // `busy` and `error` use plain `remember`, unlike the form fields, so they reset when the
    // activity is recreated while the typed values survive.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    val code = inviteCode.trim()
    // Kod zaproszenia przy rejestracji jest opcjonalny; podany musi mieć
    // 8 znaków i wymaga zgody na udostępnianie lokalizacji.
    val inviteCodeReady = code.isEmpty() || (code.length == 8 && inviteConsent)
    // For login, only username and password count. For registration, a code "ABC" fails
    // `inviteCodeReady` (3 characters), and a full 8-character code also needs the consent box
    // ticked.
    val canSubmit = username.isNotBlank() && password.isNotBlank() &&
        (!isRegister || (displayName.isNotBlank() && inviteCodeReady))

    // Setting `busy` disables the button until the coroutine ends, so a second tap cannot start a
    // parallel request.
    fun submit() = scope.launch {
        busy = true; error = null
        // Only the username is trimmed; the password and display name are sent exactly as typed.
        val auth = attempt({ error = it }) {
            if (isRegister)
                app.api.register(username.trim(), password, displayName)
            else
                app.api.login(username.trim(), password)
        }
        // A null result is treated as failure, with `error` already set by the callback; clearing
        // `busy` re-enables the button for a retry.
        if (auth == null) {
            busy = false; return@launch
        }
        // The session is written before `acceptInvite` and before `app.onLoggedIn`, so both run
        // with the new token and user id already stored.
        app.session.token = auth.token
        app.session.userId = auth.userId
        // This flag drives the initial value of `isRegister`, so a later fresh screen opens in
        // login mode.
        app.session.hadAccount = true

        // Z podanym kodem zaproszenia dołączamy do rodziny od razu po założeniu konta.
        if (isRegister && code.length == 8) {
            // A failed invite does not stop the flow. The error is set and, as this screen is left
            // right below, also shown as a toast; login still completes without a family.
            val family = attempt({
                error = "Konto założone, ale kodu nie udało się użyć: $it. Wpisz go ponownie na następnym ekranie."
                Toast.makeText(context, error, Toast.LENGTH_LONG).show()
            }) {
                app.api.acceptInvite(code)
            }
            // The family id is stored only when the invite was accepted; otherwise it is left as
            // it was.
            family?.let { app.session.currentFamilyId = it.id }
        }

        app.onLoggedIn()
        onLoggedIn()
        // `busy` is cleared only after both callbacks return.
        busy = false
    }

    // The Scaffold inset padding is applied before the 24.dp margin, and the vertical scroll keeps
    // lower fields reachable when the keyboard covers the screen.
    Scaffold { pad ->
        Column(
            modifier = Modifier
                .padding(pad).padding(24.dp).fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(16.dp))
            BrandLogo(104.dp)
            Text("Daj znać!", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
            Text(
                if (isRegister)
                    "Załóż konto. Do rodziny dołączysz kodem zaproszenia od bliskiej osoby albo założysz własną."
                else
                    "Zaloguj się na swoje konto",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))

            if (isRegister) {
                // The display name is capped at 40 characters as it is typed.
                OutlinedTextField(
                    value = displayName,
                    onValueChange = { displayName = it.take(40) },
                    label = { Text("Jak masz na imię?") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The username is capped at 32 characters; the password field below has no limit.
            OutlinedTextField(
                value = username,
                onValueChange = { username = it.take(32) },
                label = { Text("Nazwa użytkownika") },
                supportingText = if (isRegister) {
                    { Text("Posłuży Ci do logowania na innych urządzeniach.") }
                } else null,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Hasło") },
                supportingText = if (isRegister) {
                    { Text("Wybierz hasło, którego nie używasz gdzie indziej.") }
                } else null,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            if (isRegister) {
                OutlinedTextField(
                    value = inviteCode,
                    onValueChange = { value -> inviteCode = value.uppercase().filter { it.isLetterOrDigit() }.take(8) },
                    label = { Text("Kod zaproszenia do rodziny") },
                    supportingText = { Text("Bez kodu możesz później założyć własną rodzinę.") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The consent row appears only once a code is entered. Clearing the code hides it
                // but keeps the `inviteConsent` value.
                if (code.isNotEmpty()) {
                    // The whole row is toggleable, so tapping the text flips consent and exposes
                    // checkbox semantics. That is why the Checkbox itself gets a null
                    // `onCheckedChange`.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .toggleable(
                                value = inviteConsent,
                                role = Role.Checkbox,
                                onValueChange = { inviteConsent = it },
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = inviteConsent, onCheckedChange = null)
                        Text(
                            "Zgadzam się, aby rodzina, do której dołączam, widziała moją lokalizację. Zawsze będę widzieć powiadomienie o udostępnianiu.",
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                }
            }

            // This shows both API errors and the invite failure message, although the latter is
            // usually replaced by the next screen right away.
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }

            Button(
                onClick = { submit() },
                enabled = !busy && canSubmit,
                modifier = Modifier.fillMaxWidth().height(56.dp),
            ) {
                Text(if (isRegister) "Załóż konto" else "Zaloguj")
            }

            // Switching modes clears the error but keeps every typed value and the consent flag.
            TextButton(onClick = { isRegister = !isRegister; error = null }) {
                Text(if (isRegister) "Mam już konto – zaloguj" else "Nie mam konta – załóż")
            }
        }
    }
}
