package pl.selrobex.ui

import pl.selrobex.JestemApp

internal class RefreshHome(
    private val app: JestemApp,
) : suspend () -> Unit {
    /**
     * Suspends until app.refresh() returns. Any exception it throws reaches the caller.
     */
    override suspend fun invoke() {
        app.refresh()
    }
}
