// Stand-in for MapLibre's Android SDK: the real renderer is native code that cannot load on the
// JVM (tests run under Robolectric). It draws nothing; it only keeps what the app hands it.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.hypot

class MapLibreMapOptions {
    var textureMode = false
        private set

    fun textureMode(textureMode: Boolean): MapLibreMapOptions { this.textureMode = textureMode; return this }

    companion object {
        @JvmStatic
        fun createFromAttributes(context: Context) = MapLibreMapOptions()
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

/**
 * An empty view holding one [MapLibreMap]. The lifecycle calls do nothing; a tap (down and up
 * within the touch slop) is passed to the map's click listeners as the LatLng under the finger.
 */
class MapView(context: Context, val options: MapLibreMapOptions) : FrameLayout(context) {
    private val map = MapLibreMap(this)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var down: PointF? = null

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}

    /** Like the real view, answers later on the main thread, never inside this call. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> down = PointF(event.x, event.y)
            MotionEvent.ACTION_UP -> {
                val d = down
                down = null
                if (d != null && hypot(event.x - d.x, event.y - d.y) <= touchSlop) {
                    map.click(PointF(event.x, event.y))
                }
            }
            MotionEvent.ACTION_CANCEL -> down = null
        }
        return true
    }
}
