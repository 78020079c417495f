/*
 * Suspends until app.refresh() completes, so it must be called from a coroutine.
 */
package pl.selrobex.ui

import pl.selrobex.JestemApp

internal suspend fun refreshApp(app: JestemApp) {
    app.refresh()
}
