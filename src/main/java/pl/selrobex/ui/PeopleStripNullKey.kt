/*
 * Key function that ignores its argument and always returns null.
 */
package pl.selrobex.ui

internal object PeopleStripNullKey : (Any) -> Nothing? {
    override fun invoke(p1: Any): Nothing? = null
}
