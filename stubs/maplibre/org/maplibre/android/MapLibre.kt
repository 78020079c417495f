// Stand-in for MapLibre's Android SDK: the real renderer is native code that cannot load on the
// JVM (tests run under Robolectric). It draws nothing; it only keeps what the app hands it.
package org.maplibre.android

import android.content.Context

/** Process-wide entry point; the app only needs it to exist before a MapView is made. */
class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext ?: context).also { instance = it }
    }
}
