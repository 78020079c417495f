// Stand-in for MapLibre's Android SDK: the real renderer is native code that cannot load on the
// JVM (tests run under Robolectric). It draws nothing; it only keeps what the app hands it.
package org.maplibre.android.style.expressions

/** A style expression kept as its operator and arguments, e.g. ["to-color", ["get", "fill"]]. */
class Expression(val operator: String, vararg arguments: Any) {
    val arguments: List<Any> = arguments.toList()

    override fun toString() =
        (listOf("\"$operator\"") + arguments.map { if (it is String) "\"$it\"" else it.toString() })
            .joinToString(", ", "[", "]")

    companion object {
        @JvmStatic
        fun get(key: String) = Expression("get", key)

        @JvmStatic
        fun toColor(input: Expression) = Expression("to-color", input)
    }
}
