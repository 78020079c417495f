/*
 * Holds a MapLibre MapView, MapLibreMap and Style together as read-only references.
 */
package pl.selrobex.ui

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

class MapHandle(
    val view: MapView,
    val map: MapLibreMap,
    val style: Style,
)
