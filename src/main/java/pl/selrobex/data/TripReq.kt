/*
 * Serializable request body describing a named point for a family; radiusM may be omitted.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable
data class TripReq(
    val familyId: String,
    val groupId: String?,
    val name: String,
    val lat: Double,
    val lon: Double,
    val radiusM: Int? = null
)
