/*
 * Fetches the SOS contact list from the app's API and returns it unchanged.
 */
package pl.selrobex.ui

import pl.selrobex.JestemApp
import pl.selrobex.data.SosContact

/**
 * Nothing is caught here, so any exception from the API call reaches the caller.
 */
suspend fun loadSosContacts(app: JestemApp): List<SosContact> = app.api.sosContacts()
