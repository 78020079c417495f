package pl.selrobex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.ui.PlayerView

/**
 * Odtwarzacz wideo na całym ekranie, na czarnym tle.
 */
@Composable
fun VideoPlayerDialog(url: String, token: String, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // player zapamiętany wg url - zmiana źródła buduje nowy, stary idzie do release.
    val player = remember(url) {
        authorizedPlayer(ctx, token).apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
        }
    }
    // Releases the player when url changes or the dialog leaves composition, freeing its decoder
    // and network resources.
    DisposableEffect(player) {
        onDispose { player.release() }
    }
    // usePlatformDefaultWidth = false lets the dialog span the full screen instead of the
    // platform's default width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            AndroidView(
                factory = { c -> PlayerView(c).apply { this.player = player } },
                // A new url brings a new player; the view is handed it in place of the released one.
                update = { it.player = player },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
