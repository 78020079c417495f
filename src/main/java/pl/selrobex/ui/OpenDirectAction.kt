/*
 * Packages app.api.openDirect for one family and member as a suspend function that returns a
 * Group.
 */
package pl.selrobex.ui

import pl.selrobex.JestemApp
import pl.selrobex.data.Family
import pl.selrobex.data.Group
import pl.selrobex.data.Member

private class OpenDirectAction(
    private val app: JestemApp,
    private val family: Family,
    private val person: Member?,
) : suspend () -> Group {
    /**
     * Throws NullPointerException if person is null when invoked.
     */
    override suspend fun invoke(): Group = app.api.openDirect(family.id, person!!.userId)
}
