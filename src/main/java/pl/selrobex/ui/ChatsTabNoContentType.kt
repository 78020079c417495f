package pl.selrobex.ui

// Default item content type: none.
object ChatsTabNoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
