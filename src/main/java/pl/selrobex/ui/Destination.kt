package pl.selrobex.ui

/** A named place: coordinates, optional radius in metres and whether it is home. */
internal data class Destination(val name: String, val label: String, val lat: Double, val lon: Double, val radiusM: Int?, val home: Boolean)
