/*
 * Fills the attachment dropdown with four items: pick media, take a photo, record a video and
 * record a voice message. Every onClick is a lambda held by remember, keyed on the launchers and
 * objects it captures, so it is rebuilt only when one of them changes. Each click first sets the
 * shared attachMenu state to false and then starts its action. All launchers and state holders
 * come from the caller, which owns the results.
 */
package pl.selrobex.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File

/**
 * Items of the attachment DropdownMenu in [ChatScreen]: pick a photo or video,
 * take a photo, record a video, record a voice message. Each item closes the
 * menu before starting its action.
 */
@Composable
internal fun ColumnScope.AttachMenuContent(
    pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    cameraFile: File,
    photoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraUri: Uri,
    vm: ChatViewModel,
    ctx: Context,
    pendingVideoPath: MutableState<String?>,
    recordLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    voicePlayer: VoicePlayer,
    voiceRecorder: VoiceRecorder,
    attachMenu: MutableState<Boolean>,
    recordingSince: MutableState<Long?>,
) {
    // The picker accepts both images and videos, and its Uri result goes to whatever callback
    // pickMedia was registered with.
    DropdownMenuItem(
        text = { Text("Wybierz ze zdjęć") },
        onClick = remember(pickMedia) {
            {
                // The menu is closed before the picker or camera activity takes over the screen.
                attachMenu.value = false
                pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            }
        },
        leadingIcon = { Text("🖼️") },
    )
    DropdownMenuItem(
        text = { Text("Zrób zdjęcie") },
        onClick = remember(cameraFile, photoLauncher, cameraUri, vm) {
            {
                attachMenu.value = false
                // Gives takePhoto the target file, its Uri and photoLauncher, whose Boolean result
                // is handled by the caller.
                takePhoto(cameraFile, photoLauncher, cameraUri, vm)
            }
        },
        leadingIcon = { Text("📷") },
    )
    DropdownMenuItem(
        text = { Text("Nagraj filmik") },
        onClick = remember(ctx, pendingVideoPath, recordLauncher, vm) {
            {
                attachMenu.value = false
                // Passes the caller-owned pendingVideoPath state into startRecording along with
                // recordLauncher.
                startRecording(ctx, recordLauncher, vm, pendingVideoPath)
            }
        },
        leadingIcon = { Text("🎥") },
    )
    DropdownMenuItem(
        text = { Text("Wiadomość głosowa") },
        onClick = remember(ctx, micPermission, voicePlayer, voiceRecorder, vm) {
            {
                attachMenu.value = false
                // Voice recording also receives the microphone permission launcher and the
                // caller's recordingSince state.
                startVoice(ctx, micPermission, voicePlayer, voiceRecorder, vm, recordingSince)
            }
        },
        leadingIcon = { Text("🎤") },
    )
}
