/*
 * Carries one ticket string, serialized by kotlinx.serialization under the field name ticket.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable data class TicketResp(val ticket: String)
