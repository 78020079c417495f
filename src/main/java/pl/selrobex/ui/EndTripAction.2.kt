package pl.selrobex.ui

import pl.selrobex.JestemApp

/**
 * Suspends until app.endTrip returns, so it needs a coroutine.
 */
private class EndTripAction(private val app: JestemApp) : suspend () -> Unit {
    override suspend fun invoke() { app.endTrip() }
}
