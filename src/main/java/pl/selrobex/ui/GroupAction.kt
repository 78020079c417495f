/*
 * Group actions: Add, Delete and Invite carry the target group, while Code carries an invite
 * instead.
 */
package pl.selrobex.ui

import pl.selrobex.data.Group

/** Akcja dotycząca grupy. */
sealed interface GroupAction {
    data class Add(val group: Group) : GroupAction
    data class Delete(val group: Group) : GroupAction
    data class Invite(val group: Group) : GroupAction
    data class Code(val invite: pl.selrobex.data.Invite) : GroupAction
}
