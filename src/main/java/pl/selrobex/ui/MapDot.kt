package pl.selrobex.ui

/** Kropka znacznika na mapie. */
data class MapDot(
    val id: String,
    val lat: Double,
    val lon: Double,
    val color: Int,
    val radiusDp: Float = 6f
)
