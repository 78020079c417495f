/*
 * Fills a Row in the new-chat dialog with a member's 40 dp avatar and display name; as a RowScope
 * extension it can only be called inside a Row.
 */
package pl.selrobex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.selrobex.data.Member

// Zawartość wiersza członka rodziny w oknie nowego czatu: avatar i imię.
@Composable
internal fun RowScope.NewChatMemberRow(m: Member) {
    Avatar(
        name = m.displayName,
        userId = m.userId,
        size = 40.dp,
    )
    // The 12 dp start padding spaces the name from the avatar.
    Text(
        m.displayName,
        Modifier.padding(start = 12.dp),
        style = MaterialTheme.typography.titleSmall,
    )
}
