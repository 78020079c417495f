package pl.selrobex.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await
import pl.selrobex.data.LocationPoint
import kotlin.coroutines.resume

/**
 * Accuracy is null when the fix has none. recordedAt is the fix's own time in epoch milliseconds,
 * not the time it was read.
 */
internal fun Location.toPoint(battery: Int?) = LocationPoint(
    lat = latitude,
    lon = longitude,
    accuracy = if (hasAccuracy()) accuracy.toDouble() else null,
    battery = battery,
    recordedAt = time,
)

/** Reads the current position.
 *
 *  Precise: a fresh GPS fix straight from [LocationManager], falling back to an
 *  already-cached GPS point if it is recent. Otherwise: a one-shot balanced-power fix
 *  from the fused client, then its last known point. Returns null without permission. */
suspend fun currentLocation(ctx: Context, timeoutMs: Long = 20_000): Location? {
    if (!LocationService.hasForegroundPermission(ctx)) return null
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    if (LocationService.hasPrecisePermission(ctx) &&
        lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
    ) {
        // If no GPS fix arrives within timeoutMs (20 s by default), the block is cancelled, which
        // also removes the GPS listener.
        withTimeoutOrNull(timeoutMs) { gpsFix(lm) }?.let { return it }
        // No fix — a *recent* cached GPS point is still current enough.
        val last = runCatching {
            @Suppress("MissingPermission") lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        }.getOrNull()
        // 10 * 60_000 ms is 10 minutes: a cached point 9 minutes old is returned, but one 11
        // minutes old falls through to the fused client.
        if (last != null && System.currentTimeMillis() - last.time < 10 * 60_000) return last
    }
    val client = LocationServices.getFusedLocationProviderClient(ctx)
    try {
        // This is capped at 10 s whatever timeoutMs is, so the precise path can wait about 30 s in
        // total.
        withTimeoutOrNull(10_000) {
            client.getCurrentLocation(
                Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                null,
            ).await()
        }?.let { return it }
        return client.lastLocation.await()
    } catch (e: SecurityException) {
        return null
    }
}

/** One precise fix straight from GPS — cancels the update when the coroutine does. */
@SuppressLint("MissingPermission")
private suspend fun gpsFix(lm: LocationManager): Location? =
    suspendCancellableCoroutine { cont ->
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Updates arrive every second, so the listener is removed first. The isActive
                // check stops a second resume.
                lm.removeUpdates(this)
                if (cont.isActive) cont.resume(location)
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderDisabled(provider: String) {
                lm.removeUpdates(this)
                if (cont.isActive) cont.resume(null)
            }
        }
        try {
            lm.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1_000, 0f, listener, Looper.getMainLooper()
            )
        } catch (e: Exception) {
            // Nothing was registered, so no cancellation handler is needed.
            cont.resume(null)
            return@suspendCancellableCoroutine
        }
        cont.invokeOnCancellation { lm.removeUpdates(listener) }
    }
