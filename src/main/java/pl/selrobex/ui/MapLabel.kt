/*
 * Immutable text with a latitude/longitude position; being a data class, it compares by value.
 */
package pl.selrobex.ui

data class MapLabel(
    val text: String,
    val lat: Double,
    val lon: Double,
)
