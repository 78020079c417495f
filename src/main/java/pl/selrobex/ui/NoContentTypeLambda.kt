package pl.selrobex.ui

/**
 * Default `contentType` for the group member list items: no content type.
 */
object NoContentTypeLambda : (Any?) -> Any? {
    /**
     * With a null type for every item, all items share one reuse pool.
     */
    override fun invoke(p: Any?) = null
}
