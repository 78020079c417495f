/*
 * Applies the Scaffold's padding around the history content and marks those insets as consumed.
 */
package pl.selrobex.ui

import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import pl.selrobex.data.Family
import pl.selrobex.data.Member

/** Opakowanie treści paddingiem z `Scaffold`, z konsumpcją wstawek okna. */
@Composable
fun HistoryPaddedContent(family: Family, person: Member, pad: PaddingValues) {
    // Consuming the same values stops nested inset-aware content from padding them twice.
    HistoryContent(family, person, Modifier.padding(pad).consumeWindowInsets(pad))
}
