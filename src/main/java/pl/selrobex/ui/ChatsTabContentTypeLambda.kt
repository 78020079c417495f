package pl.selrobex.ui

import pl.selrobex.data.Group

class ChatsTabContentTypeLambda(
    private val contentType: (Group) -> Any?,
    private val items: List<Group>,
) : (Int) -> Any? {
    /**
     * Looks up the group at index and returns its content type, which may be null.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
