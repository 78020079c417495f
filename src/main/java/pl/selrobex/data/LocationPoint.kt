package pl.selrobex.data

import kotlinx.serialization.Serializable

/**
 * Jeden odczyt pozycji; accuracy (metres) and battery (%) are null when unknown, recordedAt is in
 * epoch milliseconds.
 */
@Serializable
data class LocationPoint(
    val lat: Double,
    val lon: Double,
    val accuracy: Double? = null,
    val battery: Int? = null,
    val recordedAt: Long,
)
