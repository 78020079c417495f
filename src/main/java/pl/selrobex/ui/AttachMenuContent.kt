package pl.selrobex.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File

/**
 * Items of the attachment DropdownMenu in [ChatScreen]: pick a photo or video,
 * take a photo, record a video, record a voice message. Each item closes the
 * menu before starting its action.
 */
private class AttachMenuContent(
    private val pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val cameraFile: File,
    private val photoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraUri: Uri,
    private val vm: ChatViewModel,
    private val ctx: Context,
    private val pendingVideoPath: MutableState<String?>,
    private val recordLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val voicePlayer: VoicePlayer,
    private val voiceRecorder: VoiceRecorder,
    private val attachMenu: MutableState<Boolean>,
    private val recordingSince: MutableState<Long?>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        with(scope) {
            DropdownMenuItem(
                text = `ComposableSingletons$ChatScreenKt`.`lambda-6`,
                onClick = remember(pickMedia) {
                    {
                        // Every item closes the menu first, so it is already dismissed when the
                        // picker, camera or recorder starts.
                        attachMenu.value = false
                        pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                    }
                },
                leadingIcon = `ComposableSingletons$ChatScreenKt`.`lambda-7`,
            )
            DropdownMenuItem(
                text = `ComposableSingletons$ChatScreenKt`.`lambda-8`,
                onClick = remember(cameraFile, photoLauncher, cameraUri, vm) {
                    {
                        attachMenu.value = false
                        takePhoto(cameraFile, photoLauncher, cameraUri, vm)
                    }
                },
                leadingIcon = `ComposableSingletons$ChatScreenKt`.`lambda-9`,
            )
            DropdownMenuItem(
                text = `ComposableSingletons$ChatScreenKt`.`lambda-10`,
                onClick = remember(ctx, pendingVideoPath, recordLauncher, vm) {
                    {
                        attachMenu.value = false
                        startRecording(ctx, recordLauncher, vm, pendingVideoPath)
                    }
                },
                leadingIcon = `ComposableSingletons$ChatScreenKt`.`lambda-11`,
            )
            DropdownMenuItem(
                text = `ComposableSingletons$ChatScreenKt`.`lambda-12`,
                onClick = remember(ctx, micPermission, voicePlayer, voiceRecorder, vm) {
                    {
                        attachMenu.value = false
                        startVoice(ctx, micPermission, voicePlayer, voiceRecorder, vm, recordingSince)
                    }
                },
                leadingIcon = `ComposableSingletons$ChatScreenKt`.`lambda-13`,
            )
        }
    }
}
