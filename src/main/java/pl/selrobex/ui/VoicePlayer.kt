package pl.selrobex.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

// Odtwarzacz notatki głosowej. Pilnuje stanu: które url aktualnie gra
// (przełączane przez toggle), i czyści ten stan po zakończeniu odtwarzania
// lub błędzie ExoPlayera. Odtwarzacz powstaje przez authorizedPlayer z tokenem.

class VoicePlayer(ctx: Context, token: String) {
    private val player = authorizedPlayer(ctx, token)
    /**
     * Compose state, so UI reading playingUrl recomposes when playback starts, ends or fails.
     */
    private val playingUrlState = mutableStateOf<String?>(null)
    val playingUrl: String? by playingUrlState
    init {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Clearing on end lets the next toggle of the same url play it again instead of
                // stopping it.
                if (state == Player.STATE_ENDED) playingUrlState.value = null
            }
            override fun onPlayerError(error: PlaybackException) {
                playingUrlState.value = null
            }
        })
    }
    fun toggle(url: String) {
        // The url already playing stops; any other url replaces the current item.
        if (player.let { playingUrl == url }) {
            player.stop()
            playingUrlState.value = null
        } else {
            player.setMediaItem(MediaItem.fromUri(url))
            player.prepare()
            player.play()
            playingUrlState.value = url
        }
    }
    fun release() { player.release() }
}
