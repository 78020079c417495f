/*
 * Builds the video button's text from the message, adding the length in whole seconds when the
 * message carries a duration.
 */
package pl.selrobex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pl.selrobex.data.Message

/** Etykieta przycisku filmu, z długością w sekundach, jeśli jest znana. */
internal class VideoButtonLabel(
    private val m: Message,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        val durationMs = m.durationMs
        // Integer division truncates, so 2500 ms shows as " (2 s)". A null duration leaves the
        // suffix empty.
        val s =
            if (durationMs != null) {
                " (" + durationMs / 1_000 + " s)"
            } else {
                ""
            }
        Text("▶ Film$s")
    }
}
