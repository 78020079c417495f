// Stand-in for MapLibre's Android SDK: the real renderer is native code that cannot load on the
// JVM (tests run under Robolectric). It draws nothing; it only keeps what the app hands it.
package org.maplibre.android.maps

import android.graphics.PointF
import android.graphics.RectF
import android.view.View
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point

/**
 * The map behind a [MapView]: camera, listeners and style are kept, and screen positions are
 * worked out with Web-Mercator math (512 dp world at zoom 0) from the camera and the view size.
 * Camera changes take effect at once and then notify the move and idle listeners.
 */
class MapLibreMap internal constructor(private val view: View) {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    val uiSettings = UiSettings()
    val projection = Projection(this)
    var minZoomPreference = 0.0
    var maxZoomPreference = 25.5

    var style: Style? = null
        private set

    private var camera: CameraPosition? = null
    private val clickListeners = mutableListOf<OnMapClickListener>()
    private val moveListeners = mutableListOf<OnCameraMoveListener>()
    private val idleListeners = mutableListOf<OnCameraIdleListener>()

    /** Null until a camera is first set. */
    var cameraPosition: CameraPosition?
        get() = camera
        set(value) { if (value != null) moveCamera(CameraUpdateFactory.newCameraPosition(value)) }

    fun moveCamera(update: CameraUpdate) {
        camera = CameraPosition(update.target ?: camera?.target, update.zoom.coerceIn(minZoomPreference, maxZoomPreference))
        moveListeners.toList().forEach { it.onCameraMove() }
        idleListeners.toList().forEach { it.onCameraIdle() }
    }

    fun animateCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)

    /** Centre and zoom that show [bounds] inside the view less [padding] (left, top, right, bottom). */
    fun getCameraForLatLngBounds(bounds: LatLngBounds, padding: IntArray): CameraPosition? {
        val w = view.width - padding[0] - padding[2]
        val h = view.height - padding[1] - padding[3]
        if (w <= 0 || h <= 0) return null
        val x0 = Projection.x(bounds.longitudeWest)
        val x1 = Projection.x(bounds.longitudeEast)
        val y0 = Projection.y(bounds.latitudeNorth)
        val y1 = Projection.y(bounds.latitudeSouth)
        val tile = Projection.TILE * view.resources.displayMetrics.density
        // A single point has no span: the zoom comes out infinite and is held at the maximum.
        val zoom = log2(min(w / ((x1 - x0) * tile), h / ((y1 - y0) * tile)))
            .coerceIn(minZoomPreference, maxZoomPreference)
        val world = tile * 2.0.pow(zoom)
        // Uneven padding moves the centre so the bounds sit in the middle of the padded area.
        val cx = (x0 + x1) / 2 + (padding[2] - padding[0]) / 2.0 / world
        val cy = (y0 + y1) / 2 + (padding[3] - padding[1]) / 2.0 / world
        return CameraPosition(LatLng(Projection.lat(cy), Projection.lon(cx)), zoom)
    }

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val loaded = Style(builder.json)
        style = loaded
        callback.onStyleLoaded(loaded)
    }

    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }
    fun removeOnMapClickListener(listener: OnMapClickListener) { clickListeners -= listener }
    fun addOnCameraMoveListener(listener: OnCameraMoveListener) { moveListeners += listener }
    fun removeOnCameraMoveListener(listener: OnCameraMoveListener) { moveListeners -= listener }
    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners += listener }
    fun removeOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners -= listener }

    /** Point features of the layers' sources drawn within 17 dp (half a small avatar) of [point]. */
    fun queryRenderedFeatures(point: PointF, vararg layerIds: String): List<Feature> {
        val radius = 17 * view.resources.displayMetrics.density
        return pointsOnScreen(layerIds).filter { hypot(it.second.x - point.x, it.second.y - point.y) <= radius }.map { it.first }
    }

    /** Point features of the layers' sources drawn inside [box]. */
    fun queryRenderedFeatures(box: RectF, vararg layerIds: String): List<Feature> =
        pointsOnScreen(layerIds).filter { box.contains(it.second.x, it.second.y) }.map { it.first }

    private fun pointsOnScreen(layerIds: Array<out String>): List<Pair<Feature, PointF>> {
        val style = style ?: return emptyList()
        return style.layers.filter { layerIds.isEmpty() || it.id in layerIds }
            .flatMap { (style.getSource(it.sourceId) as? GeoJsonSource)?.featureCollection?.features().orEmpty() }
            .mapNotNull { f ->
                val p = f.geometry() as? Point ?: return@mapNotNull null
                f to projection.toScreenLocation(LatLng(p.latitude(), p.longitude()))
            }
    }

    /** A tap from the view: listeners are asked in order until one consumes it. */
    internal fun click(screen: PointF) {
        val point = projection.fromScreenLocation(screen)
        clickListeners.toList().any { it.onMapClick(point) }
    }

    internal val viewWidth get() = view.width
    internal val viewHeight get() = view.height
    internal val density get() = view.resources.displayMetrics.density
}

class UiSettings {
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isCompassEnabled = true
    var isLogoEnabled = true
}

/** Screen pixels of the view <-> LatLng, for the current camera (0,0 at zoom 0 before any is set). */
class Projection internal constructor(private val map: MapLibreMap) {
    fun toScreenLocation(latLng: LatLng): PointF {
        val (cx, cy, world) = frame()
        return PointF(
            ((x(latLng.longitude) - cx) * world + map.viewWidth / 2.0).toFloat(),
            ((y(latLng.latitude) - cy) * world + map.viewHeight / 2.0).toFloat(),
        )
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val (cx, cy, world) = frame()
        return LatLng(lat(cy + (point.y - map.viewHeight / 2.0) / world), lon(cx + (point.x - map.viewWidth / 2.0) / world))
    }

    /** Camera centre in world units (0..1) and the world's size in pixels. */
    private fun frame(): Triple<Double, Double, Double> {
        val camera = map.cameraPosition
        val target = camera?.target ?: LatLng(0.0, 0.0)
        return Triple(x(target.longitude), y(target.latitude), TILE * map.density * 2.0.pow(camera?.zoom ?: 0.0))
    }

    internal companion object {
        const val TILE = 512.0
        private const val MAX_LAT = 85.05112878

        fun x(lon: Double) = (lon + 180.0) / 360.0
        fun y(lat: Double): Double {
            val s = sin(Math.toRadians(lat.coerceIn(-MAX_LAT, MAX_LAT)))
            return 0.5 - ln((1 + s) / (1 - s)) / (4 * PI)
        }
        fun lon(x: Double) = x * 360.0 - 180.0
        fun lat(y: Double) = Math.toDegrees(atan(sinh(PI * (1 - 2 * y))))
    }
}
