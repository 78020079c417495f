package pl.selrobex.ui

import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import pl.selrobex.data.Member

/** Pasek tytułu dla wybranej osoby + przycisk zamknięcia. */
@Composable
fun HistoryTopBar(person: Member, onDismiss: () -> Unit) {
    // Tapping the navigation icon calls onDismiss directly; the bar keeps no dismiss state itself.
    TopAppBar(
        title = { HistoryTitle(person) },
        navigationIcon = { IconButton(onClick = onDismiss) { HistoryDismissIcon() } },
    )
}
