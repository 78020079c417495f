/*
 * Turns a per-item key function into a lookup by index; the index must lie within items.
 */
package pl.selrobex.ui

class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
