package pl.selrobex.ui

/** Gives every item the same (null) value. */
object NullItemKey : (Any?) -> Any? {
    /**
     * Its result is nullable, so it fits ItemContentTypeAt but not ItemKeyAt's non-null key.
     */
    override fun invoke(item: Any?) = null
}
