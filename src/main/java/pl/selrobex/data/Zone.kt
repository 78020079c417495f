/*
 * Serializable circular area tied to a user id; isHome is true only when kind is exactly "home".
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable
data class Zone(
    val id: String,
    val userId: String,
    val kind: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val radiusM: Int,
) { val isHome: Boolean get() = kind == "home" }
