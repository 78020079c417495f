package pl.selrobex.data

import kotlinx.serialization.Serializable

/** Stan live. */
@Serializable
data class TripLive(
    val userId: String,
    val displayName: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val radiusM: Int,
    val startedAt: Long,
    val track: List<LocationPoint> = emptyList(),
    val remainingM: Int? = null,
    val etaS: Int? = null,
)
