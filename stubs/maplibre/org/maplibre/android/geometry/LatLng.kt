// Stand-in for MapLibre's Android SDK: the real renderer is native code that cannot load on the
// JVM (tests run under Robolectric). It draws nothing; it only keeps what the app hands it.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

/** Smallest box holding every included point (no antimeridian wrap). */
class LatLngBounds(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    class Builder {
        private val points = mutableListOf<LatLng>()

        fun includes(latLngs: List<LatLng>): Builder { points += latLngs; return this }

        fun build(): LatLngBounds = LatLngBounds(
            points.maxOf { it.latitude }, points.maxOf { it.longitude },
            points.minOf { it.latitude }, points.minOf { it.longitude },
        )
    }
}
