package pl.selrobex.data

import kotlinx.serialization.Serializable

/**
 * Wyjazd: okrąg o środku [lat]/[lon] i promieniu [radiusM] metrów, rozpoczęty w [startedAt].
 */
@Serializable
data class Trip(
    val familyId: String,
    val groupId: String? = null,
    val name: String,
    val lat: Double,
    val lon: Double,
    val radiusM: Int,
    val startedAt: Long,
)
