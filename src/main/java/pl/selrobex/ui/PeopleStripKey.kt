package pl.selrobex.ui

import pl.selrobex.data.Member

/** Klucz elementu paska wyznaczany z osoby pod danym indeksem. */
internal class PeopleStripKey(
    private val key: (Member) -> Any,
    private val items: List<Member>,
) : (Int) -> Any {
    /**
     * itemId is a position in items and must be in range.
     */
    override fun invoke(itemId: Int): Any = key(items[itemId])
}
