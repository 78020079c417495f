/*
 * Wraps trip ending as function objects: a plain callback to the view model, and a suspending one
 * that calls the app.
 */
package pl.selrobex.ui

import pl.selrobex.JestemApp

class EndTripAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() { viewModel.endTrip() }

    class Request(private val app: JestemApp) : suspend () -> Unit {
        override suspend fun invoke() { app.endTrip() }
    }
}
