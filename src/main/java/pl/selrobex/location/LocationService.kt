/*
 * Runs location sharing as a foreground service. Each start command (re)posts the ongoing
 * notification and, if needed, registers the service itself as a LocationManager listener through
 * listen. Every fix is appended to the pending list, and the whole list is sent as one batch from
 * the app scope. A failed batch is put back at the front, capped at MAX_PENDING - 1 points. The
 * listening flag and the pending list are the only state, and pending is touched only under its
 * own lock because upload failures come back on other threads.
 */
package pl.selrobex.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import pl.selrobex.Notifier
import pl.selrobex.R
import pl.selrobex.app
import pl.selrobex.data.LocationPoint
import pl.selrobex.ui.batteryLevel

/**
 * Udostępnianie lokalizacji w tle: usługa pierwszoplanowa, która wysyła każdy odczyt na serwer.
 * During a trip fixes come every 10 s, otherwise every minute. It stops itself once sharing is no
 * longer wanted and no trip is active.
 */
class LocationService : Service(), LocationListener {
    /**
     * True only after requestLocationUpdates succeeded. While it is false, every start command
     * tries to register again.
     */
    private var listening = false
    // Odczyty, których nie udało się wysłać — idą z następnym.
    private val pending = mutableListOf<LocationPoint>()

    /**
     * Binding is not supported, so the service is driven only through start and stop.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val session = app.session
        // The notification names the trip destination when the session has one, otherwise a
        // general sharing notice.
        val text = session.tripTo?.let { "W drodze do: $it" } ?: "Twoja rodzina widzi, gdzie jesteś"
        val notification = NotificationCompat.Builder(this, Notifier.CH_LOCATION)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Udostępniasz lokalizację")
            .setContentText(text)
            .setOngoing(true)
            .build()
        // Called on every start command, since startForegroundService requires the service to
        // enter the foreground soon after. The location type is passed only from API 29.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
            if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0)
        // force: the trip changed, so the update interval is set again.
        if (!listening || intent?.getBooleanExtra(EXTRA_FORCE, false) == true) listen()
        // START_STICKY lets the system recreate the service after a kill. The new instance gets a
        // null intent, but listening starts false, so listen still runs.
        return START_STICKY
    }

    @SuppressLint("MissingPermission")
    private fun listen() {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Dropping the old registration first means a forced re-listen replaces the interval
        // instead of adding a second listener.
        lm.removeUpdates(this)
        // Only precise permission uses GPS. With coarse permission alone, the network provider is
        // used.
        val provider = if (hasPrecisePermission(this)) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        val interval = if (app.session.tripTo != null) 10_000L else 60_000L
        // If the request throws, for example when the provider is missing, listening stays false.
        listening = runCatching {
            lm.requestLocationUpdates(provider, interval, 0f, this, Looper.getMainLooper())
        }.isSuccess
    }

    override fun onLocationChanged(location: Location) {
        val session = app.session
        // This is checked only when a fix arrives. After sharing is turned off outside a trip, the
        // service stops at the next fix, up to a minute later.
        if (!session.sharingWanted && session.tripTo == null) {
            stopSelf()
            return
        }
        // Adding the fix, copying and clearing happen under one lock, so a failed batch re-added
        // concurrently is never lost or sent twice.
        val batch = synchronized(pending) {
            pending += location.toPoint(batteryLevel(this))
            pending.toList().also { pending.clear() }
        }
        // Example: if a 600-point batch fails, only its newest 499 points go back, ahead of any
        // fix queued since, so they keep their time order.
        app.appScope.launch {
            runCatching { app.api.postLocations(batch) }
                .onFailure { synchronized(pending) { pending.addAll(0, batch.takeLast(MAX_PENDING - 1)) } }
        }
    }

    override fun onDestroy() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        listening = false
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_FORCE = "force"
        /**
         * Sets how many failed points are kept: a failed batch is trimmed to MAX_PENDING - 1.
         */
        private const val MAX_PENDING = 500

        /** Uruchamia usługę (bez uprawnienia do lokalizacji — nic); [force] ustawia odczyty od nowa. */
        fun start(ctx: Context, force: Boolean = false) {
            // Without any location permission, the service is never started.
            if (!hasForegroundPermission(ctx)) return
            // startForegroundService obliges onStartCommand to call startForeground, which it does
            // first thing.
            ContextCompat.startForegroundService(ctx,
                Intent(ctx, LocationService::class.java).putExtra(EXTRA_FORCE, force))
        }

        /**
         * stopService leads to onDestroy, which unregisters the listener.
         */
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, LocationService::class.java))
        }

        private fun granted(ctx: Context, permission: String) =
            ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED

        /**
         * Either fine or coarse permission counts as foreground permission.
         */
        fun hasForegroundPermission(ctx: Context) =
            granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ||
                granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)

        fun hasPrecisePermission(ctx: Context) = granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)

        /** Below API 29 foreground permission covers the background too. */
        fun hasBackgroundPermission(ctx: Context) =
            Build.VERSION.SDK_INT < 29 || granted(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }
}
