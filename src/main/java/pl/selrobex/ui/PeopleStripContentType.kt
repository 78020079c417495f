package pl.selrobex.ui

import pl.selrobex.data.Member

/** Typ zawartości elementu paska wyznaczany z osoby pod danym indeksem. */
internal class PeopleStripContentType(
    private val contentType: (Member) -> Any?,
    private val items: List<Member>,
) : (Int) -> Any? {
    /**
     * index must be a valid position in items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
