package pl.selrobex.push

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch
import pl.selrobex.Notifier
import pl.selrobex.app

/**
 * Odbiera push FCM i składa powiadomienie samodzielnie z payloadu DATA przez [Notifier],
 * pomijając czat, który jest właśnie otwarty.
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        val app = applicationContext.app
        if (!app.session.isLoggedIn) return
        // Launched in appScope so the call is not tied to this callback; any failure is discarded
        // and not retried here.
        app.appScope.launch { runCatching { app.api.registerDevice(token) } }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val app = applicationContext.app
        if (!app.session.isLoggedIn) return  // wylogowany — pomijamy

        val data = message.data
        if (data["kind"] != "message") return
        // A push without messageId or familyId is dropped; a blank groupId counts as no group.
        val messageId = data["messageId"] ?: return
        val familyId = data["familyId"] ?: return
        val groupId = data["groupId"]?.takeIf { it.isNotBlank() }
        val senderName = data["senderName"] ?: ""
        val preview = data["preview"] ?: ""
        // E.g. groupId "7" gives "g:7", otherwise familyId "3" gives "f:3"; openChatKey must use
        // the same form or the check below never suppresses anything.
        val chatKey = if (groupId != null) "g:$groupId" else "f:$familyId"

        if (data["msgType"] == "sos") {
            Notifier.showSos(this as Context, messageId, familyId, senderName, preview, groupId)
            return
        }
        // Wiadomość do grupy — w tytule „nadawca · grupa", żeby z samej notyfikacji było wiadomo gdzie.
        val title = if (groupId != null) {
            val groupName = data["chatName"] ?: ""
            if (groupName.isBlank()) senderName else "$senderName · $groupName"
        } else senderName
        // SOS nigdy nie jest pomijany; zwykły push cichnie, gdy patrzysz na ten czat.
        if (app.openChatKey != chatKey) {
            Notifier.showMessage(this as Context, messageId, familyId, groupId, title, preview)
        }
    }
}
