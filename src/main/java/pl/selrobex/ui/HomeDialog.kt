/*
 * A closed set of dialog variants, so an exhaustive when must cover all eight. Only ChooseRole and
 * ShowCode carry data.
 */
package pl.selrobex.ui

import pl.selrobex.data.Invite

internal sealed interface HomeDialog {
    data object CreateFamily : HomeDialog
    data object Join : HomeDialog
    data class ChooseRole(val familyId: String) : HomeDialog
    data class ShowCode(val invite: Invite) : HomeDialog
    data object Share : HomeDialog
    data object Sos : HomeDialog
    data object NewChat : HomeDialog
    data object CreateGroup : HomeDialog
}
