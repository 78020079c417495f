package pl.selrobex.ui

import android.content.Context
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

/**
 * Limit długości nagrania głosowego.
 */
const val MAX_VOICE_MS = 300_000L

/**
 * Minimalna długość nagrania głosowego.
 */
const val MIN_VOICE_MS = 800L

/**
 * Odtwarzacz, który dodaje `Authorization: Bearer <token>` do swoich żądań.
 */
fun authorizedPlayer(ctx: Context, token: String): ExoPlayer {
    // The header is sent with every HTTP request this factory makes.
    val factory = DefaultHttpDataSource.Factory()
        .setDefaultRequestProperties(mapOf("Authorization" to "Bearer $token"))
    return ExoPlayer.Builder(ctx)
        .setMediaSourceFactory(DefaultMediaSourceFactory(factory))
        .build()
}

/** Czas w formacie minuty:sekundy, np. "4:12". */
fun formatDuration(ms: Long): String {
    // Integer division drops the remainder, so 252_500 ms gives 252 s, shown as "4:12".
    val total = ms / 1000
    return "%d:%02d".format(total / 60, total % 60)
}
