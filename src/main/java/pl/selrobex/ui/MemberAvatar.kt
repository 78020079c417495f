package pl.selrobex.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pl.selrobex.data.Member

/**
 * Member avatar at 36 dp, drawn from displayName and userId.
 */
private class MemberAvatar(private val m: Member) : @Composable () -> Unit {
    @Composable
    override fun invoke() { Avatar(m.displayName, m.userId, 36.dp) }
}
