// Stand-in for MapLibre's Android SDK: the real renderer is native code that cannot load on the
// JVM (tests run under Robolectric). It draws nothing; it only keeps what the app hands it.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraPosition(val target: LatLng?, val zoom: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0

        fun target(target: LatLng?): Builder { this.target = target; return this }

        fun zoom(zoom: Double): Builder { this.zoom = zoom; return this }

        fun build() = CameraPosition(target, zoom)
    }

    override fun toString() = "CameraPosition(target=$target, zoom=$zoom)"
}

/** Where the camera goes; a null target keeps the current one. */
class CameraUpdate internal constructor(val target: LatLng?, val zoom: Double)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate(latLng, zoom)

    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate(position.target, position.zoom)
}
