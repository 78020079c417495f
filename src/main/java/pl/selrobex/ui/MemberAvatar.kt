/*
 * Shows a member as a 36 dp Avatar from display name and user id.
 */
package pl.selrobex.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pl.selrobex.data.Member

@Composable
private fun MemberAvatar(m: Member) { Avatar(m.displayName, m.userId, 36.dp) }
