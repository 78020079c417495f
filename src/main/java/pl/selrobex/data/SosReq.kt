/*
 * Serializable SOS request whose fields all default to null, so input may leave any of them out.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable
data class SosReq(
    val lat: Double? = null,
    val lon: Double? = null,
    val battery: Int? = null,
    val note: String? = null,
)
