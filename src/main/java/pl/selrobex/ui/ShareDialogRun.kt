package pl.selrobex.ui

/**
 * Forwards to block, running it once per invoke in the caller's coroutine.
 */
private class ShareDialogRun(private val block: suspend () -> Unit) : suspend () -> Unit {
    override suspend fun invoke() { block() }
}
