/*
 * Builds the history top app bar, with the selected person's display name as the title and a back
 * arrow that calls the dismiss callback.
 */
package pl.selrobex.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import pl.selrobex.data.Member

/** Pasek tytułu dla wybranej osoby + przycisk zamknięcia. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryTopBar(person: Member, onDismiss: () -> Unit) {
    // The IconButton handles the tap and runs onDismiss, while the icon inside it only draws the
    // arrow.
    TopAppBar(
        title = { HistoryTitle(person) },
        navigationIcon = { IconButton(onClick = onDismiss) { HistoryDismissIcon() } },
    )
}

/** Tytuł: imię osoby, jak w [HistoryScreen]. */
@Composable
fun HistoryTitle(person: Member) {
    Text(person.displayName)
}

/** Strzałka wstecz, jak w [HistoryScreen]. */
@Composable
fun HistoryDismissIcon() {
    // contentDescription is null, so the arrow has no accessibility label.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}
