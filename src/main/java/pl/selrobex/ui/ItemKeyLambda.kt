package pl.selrobex.ui

/**
 * Index-based `key` for a lazy list: applies the per-item [key] to the item
 * at the given index.
 */
class ItemKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The index must be within items; keys must be unique in the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
