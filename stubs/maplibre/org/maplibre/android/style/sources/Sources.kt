// Stand-in for MapLibre's Android SDK: the real renderer is native code that cannot load on the
// JVM (tests run under Robolectric). It draws nothing; it only keeps what the app hands it.
package org.maplibre.android.style.sources

import org.maplibre.geojson.FeatureCollection

abstract class Source(val id: String)

class GeoJsonSource(id: String) : Source(id) {
    /** The collection last handed to [setGeoJson], or null before the first one. */
    var featureCollection: FeatureCollection? = null
        private set

    fun setGeoJson(features: FeatureCollection) {
        featureCollection = features
    }
}
