/*
 * Immutable user position and name with selected and faded flags, compared by value.
 */
package pl.selrobex.ui

data class MapPerson(
    val userId: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val selected: Boolean,
    val faded: Boolean,
)
