package pl.selrobex.ui

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import pl.selrobex.data.Family

@Composable
internal fun HomeScreenNavigationBar(
    family: Family?,
    tabState: MutableState<Tab>,
    unreadChats: Int,
) {
        // Nothing is drawn until a family is loaded; with a null family this emits no bar at all.
        if (family == null) return
        NavigationBar(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            tonalElevation = 0.dp,
        ) {
            // One item per Tab entry, in declaration order, so a new Tab adds an item; tapping
            // writes the shared tab state.
            Tab.entries.forEach { t ->
                NavigationBarItem(
                    selected = tabState.value == t,
                    onClick = { tabState.value = t },
                    icon = { homeScreenTabIcon(t, unreadChats) },
                    label = { homeScreenTabLabel(t) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = MaterialTheme.colorScheme.onSurface,
                        selectedTextColor = MaterialTheme.colorScheme.onSurface,
                        indicatorColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                )
            }
        }
}

// Ikona zakładki; na Czatach plakietka z liczbą nieprzeczytanych czatów.
@Composable
private fun homeScreenTabIcon(t: Tab, unreadChats: Int) {
    if (t == Tab.Chats && unreadChats > 0) {
        BadgedBox(badge = { Badge { Text(unreadChats.toString()) } }) {
            Icon(t.icon, contentDescription = null)
        }
    } else {
        Icon(t.icon, contentDescription = null)
    }
}

@Composable
private fun homeScreenTabLabel(t: Tab) {
    Text(t.label)
}
