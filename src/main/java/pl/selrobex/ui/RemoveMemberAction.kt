package pl.selrobex.ui

import pl.selrobex.data.Member

/**
 * Per-member remove callback in the group info dialog.
 */
private class RemoveMemberAction(
    val onRemove: (String) -> Unit,
    val m: Member,
) : () -> Unit {
    override fun invoke() {
        // The caller gets the member's user id, not the Member.
        onRemove(m.userId)
    }
}
