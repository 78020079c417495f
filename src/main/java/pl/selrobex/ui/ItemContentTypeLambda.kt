package pl.selrobex.ui

/**
 * Index-based `contentType` for a lazy list: applies the per-item
 * [contentType] to the item at the given index.
 */
class ItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or List.get throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
