package pl.selrobex.ui

import pl.selrobex.data.Group

class ChatsTabKeyLambda(
    private val key: (Group) -> Any,
    private val items: List<Group>,
) : (Int) -> Any {
    /**
     * Looks up the group at index and returns its key. The index must be within items.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
