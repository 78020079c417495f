/*
 * A back icon button for the chat top bar; tapping it calls the supplied onBack callback.
 */
package pl.selrobex.ui

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ChatTopBarBackButton(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onBack, content = { Text("‹") })
    }
}
