/*
 * Serializable zone fields without id or userId, otherwise matching Zone.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable
data class ZoneReq(
    val kind: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val radiusM: Int,
)
