/*
 * Suspends on the app's endTrip call and returns its result as is.
 */
package pl.selrobex.ui

suspend fun endTripRequest(viewModel: ChatViewModel) = viewModel.app.endTrip()
