package pl.selrobex.ui

/** Okrąg na mapie. */
data class MapCircle(
    val lat: Double,
    val lon: Double,
    val radiusM: Int,
    val fill: Int,
    val stroke: Int,
    val widthDp: Float = 1.5f
)
