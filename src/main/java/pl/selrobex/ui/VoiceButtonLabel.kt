/*
 * Builds the voice-message button's text: a stop label while playing, otherwise a play label
 * followed by the formatted duration when the message has one.
 */
package pl.selrobex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pl.selrobex.data.Message

/** Etykieta przycisku wiadomości głosowej; w trakcie odtwarzania pokazuje „Zatrzymaj”. */
internal class VoiceButtonLabel(
    private val m: Message,
    private val playing: Boolean,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        val durationMs = m.durationMs
        val s = if (durationMs != null) {
            " " + formatDuration(durationMs)
        } else {
            ""
        }
        // While playing, the stop label replaces the whole text, so the duration suffix built
        // above is not shown.
        Text(if (playing) "⏹ Zatrzymaj" else "▶ 🎤 Wiadomość głosowa$s")
    }
}
