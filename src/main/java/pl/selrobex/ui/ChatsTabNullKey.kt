package pl.selrobex.ui

// Default item key: none.
class ChatsTabNullKey : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item. INSTANCE is one shared object.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = ChatsTabNullKey()
    }
}
