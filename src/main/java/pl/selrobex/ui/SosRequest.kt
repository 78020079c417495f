/*
 * Sends an SOS for the family with optional coordinates, the device battery level and a fixed
 * message, and returns the API's result.
 */
package pl.selrobex.ui

import android.content.Context
import android.location.Location
import pl.selrobex.JestemApp
import pl.selrobex.data.Family
import pl.selrobex.data.SosResult

/** Sends SOS with location + battery. */
internal class SosRequest(
    private val app: JestemApp,
    private val family: Family,
    private val location: Location?,
    private val context: Context,
) {
    /**
     * With a null location, both latitude and longitude are sent as null.
     */
    suspend fun run(): SosResult =
        app.api.sos(
            family.id,
            location?.latitude,
            location?.longitude,
            batteryLevel(context),
            "Potrzebuję pomocy!",
        )
}
