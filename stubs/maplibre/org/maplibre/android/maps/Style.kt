// Stand-in for MapLibre's Android SDK: the real renderer is native code that cannot load on the
// JVM (tests run under Robolectric). It draws nothing; it only keeps what the app hands it.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

/** A loaded style: its JSON plus the sources, layers and images added at run time. */
class Style internal constructor(val json: String) {
    class Builder {
        var json: String = ""
            private set

        fun fromJson(json: String): Builder { this.json = json; return this }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    private val sources = LinkedHashMap<String, Source>()
    private val layerList = mutableListOf<Layer>()
    private val images = HashMap<String, Bitmap>()

    /** Layers in the order they were added, bottom first. */
    val layers: List<Layer> get() = layerList

    fun addSource(source: Source) { sources[source.id] = source }

    fun getSource(id: String): Source? = sources[id]

    inline fun <reified T : Source> getSourceAs(id: String): T? = getSource(id) as? T

    fun addLayer(layer: Layer) { layerList += layer }

    fun addImage(name: String, image: Bitmap) { images[name] = image }

    fun getImage(id: String): Bitmap? = images[id]
}
