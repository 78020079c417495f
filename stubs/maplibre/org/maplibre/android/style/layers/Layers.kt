// Stand-in for MapLibre's Android SDK: the real renderer is native code that cannot load on the
// JVM (tests run under Robolectric). It draws nothing; it only keeps what the app hands it.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/** One style property, named as in the style spec ("line-width", "icon-image", ...). */
class PropertyValue<T>(val name: String, val value: T) {
    override fun toString() = "$name=$value"
}

abstract class Layer(val id: String, val sourceId: String) {
    private val props = LinkedHashMap<String, PropertyValue<*>>()

    /** Properties set so far by name; a later value replaces an earlier one. */
    val properties: Map<String, PropertyValue<*>> get() = props

    fun withProperties(vararg properties: PropertyValue<*>): Layer {
        for (p in properties) props[p.name] = p
        return this
    }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)
class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)
class FillLayer(id: String, sourceId: String) : Layer(id, sourceId)
class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId)

object Property {
    const val LINE_CAP_ROUND = "round"
    const val LINE_JOIN_ROUND = "round"
}

object PropertyFactory {
    @JvmStatic fun lineColor(value: Expression) = PropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
    @JvmStatic fun lineWidth(value: Expression) = PropertyValue("line-width", value)
    @JvmStatic fun lineCap(value: String) = PropertyValue("line-cap", value)
    @JvmStatic fun lineJoin(value: String) = PropertyValue("line-join", value)
    @JvmStatic fun circleColor(value: Expression) = PropertyValue("circle-color", value)
    @JvmStatic fun circleRadius(value: Expression) = PropertyValue("circle-radius", value)
    @JvmStatic fun circleStrokeColor(value: String) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
    @JvmStatic fun fillColor(value: Expression) = PropertyValue("fill-color", value)
    @JvmStatic fun iconImage(value: Expression) = PropertyValue("icon-image", value)
    @JvmStatic fun iconOpacity(value: Expression) = PropertyValue("icon-opacity", value)
    @JvmStatic fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
    @JvmStatic fun iconIgnorePlacement(value: Boolean) = PropertyValue("icon-ignore-placement", value)
    @JvmStatic fun symbolSortKey(value: Expression) = PropertyValue("symbol-sort-key", value)
}
