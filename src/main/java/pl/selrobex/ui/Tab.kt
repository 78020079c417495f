/*
 * Defines the three app tabs, each pairing an outlined Material icon with its Polish label;
 * declaration order sets entries and ordinal order.
 */
package pl.selrobex.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Place
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class Tab(val icon: ImageVector, val label: String) {
    Map(Icons.Outlined.Place, "Mapa"),
    Chats(Icons.Outlined.Email, "Czaty"),
    History(Icons.Outlined.DateRange, "Historia"),
}
