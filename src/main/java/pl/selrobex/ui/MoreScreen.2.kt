package pl.selrobex.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.launch
import pl.selrobex.data.Me
import pl.selrobex.getApp

@Composable
fun AccountPage(user: Me?, onResult: (String) -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    val app = getApp(context)
    val scope = rememberCoroutineScope()
    // The context, app and scope are read before this return, and nothing is shown while there is
    // no user.
    user ?: return
    // Keyed on the stored name, so after a successful save the field resets to the new server
    // value and any unsaved edit is dropped.
    val name = remember(user.displayName) { mutableStateOf(user.displayName) }
    val busy = remember { mutableStateOf(false) }

    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        if (uri != null) accountPageUploadFrom(scope, context, onResult, busy, app, uri)
    }

    // One fixed cache path is reused for every shot, so each new photo overwrites the previous
    // one.
    val cacheFile = remember { File(context.cacheDir, "photos/camera.jpg") }
    val photoUri = remember {
        // The authority must match a FileProvider registered as "<package>.files" whose paths
        // cover this cache folder, or this call throws.
        FileProvider.getUriForFile(context, "${context.packageName}.files", cacheFile)
    }
    // TakePicture reports false on cancel; the file may still hold an older shot, so nothing is
    // uploaded then.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (!ok) return@rememberLauncherForActivityResult
        accountPageUploadFrom(scope, context, onResult, busy, app, photoUri)
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(user.displayName, user.id, 88.dp)
            Column(Modifier.padding(start = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Zdjęcie profilowe", style = MaterialTheme.typography.titleSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(
                        onClick = {
                            pickLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                        enabled = !busy.value
                    ) { Text("Z galerii") }
                    OutlinedButton(
                        onClick = {
                            // The camera app writes into the cache file, so its folder has to exist.
                            cacheFile.parentFile?.mkdirs()
                            cameraLauncher.launch(photoUri)
                        },
                        enabled = !busy.value
                    ) { Text("Aparat") }
                }
                if (user.avatarAt != null) {
                    TextButton(
                        onClick = {
                            scope.launch {
                                // Clears the previous message first, and busy disables every
                                // button so requests cannot overlap.
                                busy.value = true; onResult("")
                                runCatching { app.api.deleteAvatar() }
                                    .onSuccess { app.store.saveMe(it); onResult("Zdjęcie usunięte.") }
                                    .onFailure { onResult(it.message ?: "Nie udało się usunąć") }
                                // Runs after either outcome, so the buttons are always re-enabled.
                                busy.value = false
                            }
                        },
                        enabled = !busy.value,
                        contentPadding = PaddingValues(0.dp)
                    ) { Text("Usuń zdjęcie") }
                }
            }
        }

        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it.take(40) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nazwa wyświetlana") },
            supportingText = { Text("Login: ${user.username}") },
            singleLine = true
        )
        // The trimmed name is compared, so "  Ala " against a stored "Ala" shows no button, and a
        // blank name can never be sent.
        if (name.value.trim() != user.displayName && name.value.isNotBlank()) {
            FilledTonalButton(
                onClick = {
                    scope.launch {
                        busy.value = true; onResult("")
                        // The profile the server returns replaces the stored one, which recomposes
                        // this page with the new name.
                        runCatching { app.api.updateProfile(UpdateProfileReq(name.value.trim())) }
                            .onSuccess { app.store.saveMe(it); onResult("Zapisano.") }
                            .onFailure { onResult(it.message ?: "Nie udało się zapisać") }
                        busy.value = false
                    }
                },
                enabled = !busy.value
            ) { Text("Zapisz nazwę") }
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        TextButton(
            onClick = onLogout,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
        ) { Text("Wyloguj") }
    }
}
