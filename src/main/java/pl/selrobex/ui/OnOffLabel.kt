package pl.selrobex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

private class OnOffLabel(private val on: Boolean) : @Composable RowScope.() -> Unit {
    /**
     * The row scope is unused; the label depends only on the flag fixed at construction.
     */
    @Composable
    override fun invoke(rowScope: RowScope) { Text(if (on) "Włączone" else "Wyłączone", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
}
