package pl.selrobex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import pl.selrobex.R

/**
 * Actions slot of the [ChatScreen] top bar: a group info button, shown only
 * for group chats that aren't direct chats.
 */
@Composable
internal fun RowScope.TopAppBarGroupInfoAction(
    isGroup: Boolean,
    direct: Boolean,
    groupDialog: MutableState<GroupDialog?>,
) {
    // Direct chats never show the button, even when isGroup is true.
    if (isGroup && !direct) {
        // Remembered without keys, so the click lambda stays the same object across
        // recompositions and writes to the groupDialog captured at first composition.
        IconButton(onClick = remember { { groupDialog.value = GroupDialog.Info } }) {
            Icon(Icons.Default.Info, contentDescription = stringResource(R.string.cd_group_members))
        }
    }
}
