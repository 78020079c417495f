/*
 * Posts chat and SOS notifications on three channels and builds the tap intent that reopens
 * MainActivity on the matching chat. createChannels must run before either show method, because
 * from Android 8 a notification posted to a missing channel is not shown. Each show method checks
 * the notification permission first and then a shared, bounded memory of message IDs, so a message
 * alerts at most once while that memory still holds its ID.
 */
package pl.selrobex

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import pl.selrobex.data.Message
import pl.selrobex.ui.MainActivity

object Notifier {
    const val CH_LOCATION = "location"
    const val CH_MESSAGES = "messages"
    const val CH_SOS = "sos"

    fun createChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannels(listOf(
            NotificationChannel(CH_LOCATION, "Udostępnianie lokalizacji", NotificationManager.IMPORTANCE_LOW),
            NotificationChannel(CH_MESSAGES, "Wiadomości", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CH_SOS, "Alarmy SOS", NotificationManager.IMPORTANCE_HIGH),
        ))
    }

    /** Zwraca krótki podgląd treści dla danego typu wiadomości */
    fun preview(m: Message): String = when (m.type) {
        "voice" -> "🎤 Wiadomość głosowa"
        "image" -> "📷 Zdjęcie"
        "video" -> "🎬 Film"
        "sos" -> listOfNotNull(
            m.body,
            m.battery?.let { "bateria $it%" },
            if (m.lat != null && m.lon != null) "lokalizacja dołączona – otwórz czat" else "bez lokalizacji",
        ).joinToString(" · ")
        else -> m.body.orEmpty()
    }

    // Pamięć pokazanych notyfikacji (ostatnie 300) — żeby ta sama wiadomość nie dała alertu dwa razy
    private val shown = LinkedHashSet<String>()

    /**
     * Synchronized makes the check, the insert and the eviction one step for concurrent callers.
     * LinkedHashSet keeps insertion order, so first() is the oldest ID: adding a 301st ID evicts
     * that oldest one, and the evicted ID would then count as new again.
     */
    @Synchronized
    private fun firstTime(messageId: String): Boolean {
        if (!shown.add(messageId)) return false
        if (shown.size > 300) shown.remove(shown.first())
        return true
    }

    /**
     * Before Android 13 posting a notification needs no runtime permission; from API 33
     * POST_NOTIFICATIONS must be granted.
     */
    private fun canNotify(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

    /** Kliknięcie notyfikacji otwiera TEN czat (grupa ma priorytet nad bezpośrednią rozmową). */
    fun openAppIntent(ctx: Context, familyId: String?, groupId: String? = null): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("familyId", familyId)
            putExtra("groupId", groupId)
        }
        // requestCode zależy od czatu (grupa ?: rodzina),
        // inaczej różne czaty dzieliłyby ten sam PendingIntent i tap otwierałby zły czat/grupę.
        val rc = groupId ?: familyId
        // FLAG_UPDATE_CURRENT swaps in the new extras when an equal PendingIntent already exists,
        // and FLAG_IMMUTABLE is required from Android 12. With groupId "g1" and familyId "f1" the
        // request code is "g1".hashCode(); when both are null it is 0.
        return PendingIntent.getActivity(
            ctx,
            rc?.hashCode() ?: 0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    fun showMessage(
        ctx: Context, messageId: String, familyId: String,
        groupId: String?, title: String, text: String,
    ) {
        // Because || short-circuits, a message dropped for lack of permission is not recorded in
        // the ID memory and can still alert later.
        if (!canNotify(ctx) || !firstTime(messageId)) return
        val n = NotificationCompat.Builder(ctx, CH_MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(ctx, familyId, groupId))
            .build()
        // The notification ID uses the same chat key as the request code, so a newer message
        // replaces the previous one for that chat instead of stacking.
        NotificationManagerCompat.from(ctx).notify((groupId ?: familyId).hashCode(), n)
    }

    fun showSos(ctx: Context, messageId: String, familyId: String, senderName: String, text: String, groupId: String? = null) {
        if (!canNotify(ctx) || !firstTime(messageId)) return
        val n = NotificationCompat.Builder(ctx, CH_SOS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("SOS: $senderName")
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(ctx, familyId, groupId))
            .build()
        // Keying by message ID keeps every SOS as a separate notification; PRIORITY_HIGH only
        // matters below Android 8, where channel importance does not exist.
        NotificationManagerCompat.from(ctx).notify(messageId.hashCode(), n)
    }
}
