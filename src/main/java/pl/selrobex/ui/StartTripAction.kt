/*
 * Packages app.startTrip for one ChatRef and Destination as a suspend function returning Unit.
 */
package pl.selrobex.ui

import pl.selrobex.JestemApp
import pl.selrobex.data.ChatRef

private class StartTripAction(
    private val app: JestemApp,
    private val ref: ChatRef,
    private val destination: Destination,
) : suspend () -> Unit {
    /**
     * Unpacks destination into name, lat, lon and radiusM, in that order.
     */
    override suspend fun invoke() { app.startTrip(ref, destination.name, destination.lat, destination.lon, destination.radiusM) }
}
