package pl.selrobex.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import pl.selrobex.app

/**
 * Restarts location sharing after reboot, if the user had sharing on and still has permissions.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val session = context.app.session
        if (!session.isLoggedIn || !session.sharingWanted) return
        if (!LocationService.hasBackgroundPermission(context)) return
        // Any failure to start is swallowed, so the boot broadcast never crashes the app; sharing
        // simply stays off.
        runCatching { LocationService.start(context) }
    }
}
