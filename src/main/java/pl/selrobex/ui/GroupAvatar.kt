/*
 * Shows a group as a 36 dp Avatar from its name and id.
 */
package pl.selrobex.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pl.selrobex.data.Group

@Composable
private fun GroupAvatar(g: Group) { Avatar(g.name, g.id, 36.dp) }
