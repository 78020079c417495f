package pl.selrobex.ui

import androidx.compose.runtime.Composable
import pl.selrobex.data.Family
import pl.selrobex.data.Group
import pl.selrobex.data.Member

/** Runs the share dialog again with the arguments of its original call. */
internal class ShareContentLambda(
    private val family: Family,
    private val groups: List<Group>,
    private val members: List<Member>,
    private val onDone: () -> Unit,
    private val onSelect: (Destination?) -> Unit,
    private val onMessage: (String) -> Unit,
    private val changed: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each call renders the dialog again from the values captured at construction, in the
        // order of the original call.
        ShareDialog(
            family,
            groups,
            members,
            onDone,
            onSelect,
            onMessage,
        )
    }
}
