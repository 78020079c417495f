/*
 * Sends a zone request to the API: a null zone means create, otherwise update by the existing
 * zone's id, returning the Zone the call yields.
 */
package pl.selrobex.ui

import pl.selrobex.JestemApp
import pl.selrobex.data.Zone
import pl.selrobex.data.ZoneReq

/** Zapis strefy: nowa → createZone, istniejąca → updateZone. */
internal class ZoneSaveAction(
    private val zone: Zone?,
    private val app: JestemApp,
    private val req: ZoneReq,
) {
    suspend operator fun invoke(): Zone {
        return if (zone == null) app.api.createZone(req) else app.api.updateZone(zone.id, req)
    }
}
