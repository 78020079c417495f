/*
 * Draws one tile of the people strip for the member at index, derives that member's status from
 * the live locations and zones via personStatus, and shows a StatusAvatar with the status dot
 * above a short name. A tile is highlighted when its member is selected; tapping goes through
 * PeopleStripSelectAction, which passes null for an already selected member, so a second tap
 * clears the selection.
 */
package pl.selrobex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import pl.selrobex.data.Family
import pl.selrobex.data.Member

/**
 * Kafelek osoby w pasku: avatar z kropką statusu z [personStatus] i imię
 * („Ty" dla siebie). Dotknięcie wybiera osobę (drugi raz — odznacza).
 */
@Composable
internal fun LazyItemScope.PeopleStripItem(
    items: List<Member>,
    index: Int,
    live: FamilyLive,
    family: Family,
    selectedId: String?,
    onSelect: (String?) -> Unit,
    myId: String?,
) {
    val m = items[index]
    // The location lookup gives null when no location is stored for this member, and personStatus
    // gets that null unchanged.
    val status = personStatus(m, live.locs[m.userId], live.zones, live.now, family.members)
    val sel = m.userId == selectedId
    Column(
        modifier = Modifier
            .width(68.dp)
            .clip(MaterialTheme.shapes.medium)
            .background(if (sel) MaterialTheme.colorScheme.surfaceContainerHighest else Color.Transparent)
            .clickable(onClick = remember(onSelect, sel, m) { PeopleStripSelectAction(onSelect, sel, m) })
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        StatusAvatar(m.displayName, m.userId, status.dot, 44.dp)
        // Your own tile reads "Ty"; others keep only the text before the first space, so "Anna
        // Nowak" becomes "Anna".
        Text(
            if (m.userId == myId) "Ty" else m.displayName.substringBefore(' '),
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
