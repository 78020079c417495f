/*
 * Passes the message's coordinates and sender name to openInMaps, but only when both lat and lon
 * are set.
 */
package pl.selrobex.ui

import android.content.Context

import pl.selrobex.data.Message

class MessageLocationAction(private val m: Message, private val ctx: Context) : () -> Unit {
    override fun invoke() {
        if (m.lat != null && m.lon != null) openInMaps(ctx, m.lat, m.lon, m.senderName)
    }
}
