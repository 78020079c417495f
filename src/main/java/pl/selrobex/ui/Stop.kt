package pl.selrobex.ui

/**
 * One stay at a point from `from` to `to`; ongoing marks the current one.
 */
private data class Stop(
    val lat: Double,
    val lon: Double,
    val from: Long,
    val to: Long,
    /** Bieżący postój, nadal trwa. */
    val ongoing: Boolean,
)
