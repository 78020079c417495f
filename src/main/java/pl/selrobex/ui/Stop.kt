package pl.selrobex.ui

/**
 * One stay at a point from `fromMs` to `toMs`; openEnded marks the current one.
 */
internal data class Stop(
    val lat: Double,
    val lon: Double,
    val fromMs: Long,
    val toMs: Long,
    /** Bieżący postój, nadal trwa. */
    val openEnded: Boolean,
)
