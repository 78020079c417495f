/*
 * Removes the camera move and camera idle listeners from the MapHandle's map when the owning
 * effect is disposed, so they stop firing after the editor leaves.
 */
package pl.selrobex.ui

import androidx.compose.runtime.DisposableEffectResult
import org.maplibre.android.maps.MapLibreMap

/** Sprzątanie listenerów kamery mapy przy zniknięciu efektu. */
class ZoneEditorMapDisposable(
    private val map: MapHandle,
    private val listener: MapLibreMap.OnCameraMoveListener,
    private val idleListener: MapLibreMap.OnCameraIdleListener) : DisposableEffectResult {
    override fun dispose() {
        map.map.removeOnCameraMoveListener(listener)
        map.map.removeOnCameraIdleListener(idleListener)
    }
}
