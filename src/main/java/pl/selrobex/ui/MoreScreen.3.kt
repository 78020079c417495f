package pl.selrobex.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.launch

@Composable
private fun AccountPage(app: pl.selrobex.JestemApp, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    // With no signed-in user the page draws nothing; BackHandler is registered first, so back
    // still works.
    val m = app.requireMe() ?: return
    val scope = rememberCoroutineScope()

    var upErr by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Seeded once from the current display name and kept across recompositions, so an unsaved edit
    // is not reset.
    var name by remember { mutableStateOf(m.displayName) }
    val onError: (String) -> Unit = { upErr = it }
    val ctx = androidx.compose.ui.platform.LocalContext.current

    // Uploads the photo behind [uri] as the avatar; failures are reported through onError.
    fun uploadFrom(uri: Uri) {
        scope.launch {
            busy = true
            val f = preparePhoto(ctx, uri)
            if (f == null) {
                onError("Nie udało się odczytać zdjęcia")
                busy = false
                return@launch
            }
            // The profile is replaced only when the upload yields a result; the temporary photo
            // file is deleted whether or not the upload succeeded.
            attempt(onError) { app.uploadAvatar(f) }?.let { app.updateMe(it) }
            f.delete()
            // Config is refreshed even after a failed upload.
            attempt(onError) { app.refreshConfig() }
            busy = false
        }
    }

    // The result is null when the picker is cancelled, and then nothing is uploaded.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) uploadFrom(uri)
    }

    SubPage("Konto", onBack = onBack, maxWidth = 720.dp) {
        Section("Zdjęcie użytkownika") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(name = m.displayName, letters = m.initials, size = 52.dp)
                Spacer(Modifier.size(14.dp))
                Text("Zdjęcie poza działką widzą tylko sąsiedzi.", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = LocalExt.current.ink2)
            }
            Spacer(Modifier.size(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                androidx.compose.material3.OutlinedButton(onClick = { picker.launch("image/*") }, enabled = !busy) { Text(if (busy) "Wgrywam…" else "Wybierz zdjęcie") }
                Spacer(Modifier.size(8.dp))
                // The camera writes the shot into a cache file shared through a FileProvider.
                val shot = remember { File(ctx.cacheDir, "camera/avatar.jpg") }
                // This stays null if the FileProvider cannot map the file, and then no upload
                // follows a shot.
                val shotUri: Uri? = remember { runCatching { FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", shot) }.getOrNull() }
                val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
                    if (ok && shotUri != null) uploadFrom(shotUri)
                }
                androidx.compose.material3.OutlinedButton(onClick = {
                    shot.parentFile?.mkdirs()
                    camera.launch(shotUri!!)
                }, enabled = !busy) { Text("Zrób zdjęcie") }
                Spacer(Modifier.size(8.dp))
                androidx.compose.material3.TextButton(onClick = {
                    scope.launch {
                        // The shared busy flag disables all three buttons and the save button, so
                        // only one request runs at a time.
                        busy = true
                        attempt(onError) { app.deleteAvatar() }?.let { app.updateMe(it) }
                        busy = false
                    }
                }, enabled = !busy) { Text("Usuń zdjęcie") }
            }
            if (upErr != null) { Spacer(Modifier.size(6.dp)); Text(upErr ?: "", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error) }
        }
        Section("Imię") {
            androidx.compose.material3.OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true)
            Spacer(Modifier.size(10.dp))
            androidx.compose.material3.Button(onClick = {
                scope.launch {
                    // The entered name is sent as typed.
                    busy = true
                    attempt(onError) { app.updateName(name) }?.let { app.updateMe(it) }
                    busy = false
                }
            }, enabled = !busy) { Text("Zapisz") }
        }
    }
}
