package pl.selrobex.ui

/** One address-search result: a label and its coordinates. */
data class AddressHit(val label: String, val lat: Double, val lon: Double)
