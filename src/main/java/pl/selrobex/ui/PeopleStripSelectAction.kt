package pl.selrobex.ui

import pl.selrobex.data.Member

/** Dotknięcie osoby: wybiera ją, a gdy jest już wybrana — odznacza. */
internal class PeopleStripSelectAction(
    private val onSelect: (String?) -> Unit,
    private val sel: Boolean,
    private val m: Member,
) : () -> Unit {
    /**
     * Tapping the already selected person sends null, which clears the selection.
     */
    override fun invoke() = onSelect(if (sel) null else m.userId)
}
