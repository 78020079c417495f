/*
 * Turns a per-item content-type function into a lookup by index into items.
 */
package pl.selrobex.ui

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
