/*
 * Exercises the app's background parts directly rather than through the UI: sharing and trips
 * start and stop LocationService, BootReceiver restarts it, and PushService posts notifications
 * and registers tokens. Started and stopped service intents are read from Robolectric's queues,
 * and the service itself is built by hand, since Robolectric only records startService. Fixes go
 * through the shadow LocationManager to the backend and are read back as another member; token
 * registration is watched on a MockWebServer that the session's serverUrl points at.
 */
package pl.selrobex.core

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import pl.selrobex.AppTest
import pl.selrobex.TestBackend
import pl.selrobex.TestBackend.str
import pl.selrobex.data.ChatRef
import pl.selrobex.location.BootReceiver
import pl.selrobex.location.LocationService
import pl.selrobex.push.PushService

/** Background location sharing, restart after boot, push messages. */
class BackgroundTest : AppTest() {
    private val shadowApp get() = shadowOf(app)
    private val serviceName = LocationService::class.java.name

    /**
     * Fine location and notifications are granted for every test; background location is left to
     * the boot test.
     */
    @Before fun grant() {
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Drains the queue and returns its last entry, or null when none was recorded.
     */
    private fun startedService() = generateSequence { shadowApp.nextStartedService }.lastOrNull()
    private fun stoppedService() = generateSequence { shadowApp.nextStoppedService }.lastOrNull()

    @Test fun sharingOnUploadsFixesThatOtherMembersSee() {
        val (me, other, fid) = TestBackend.family()
        signIn(me)
        runBlocking { app.setSharing(true) }
        val intent = startedService()!!
        assertEquals(serviceName, intent.component!!.className)
        // The service is created and started here with the recorded intent, as nothing else runs
        // it.
        Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Delivers a GPS fix at 52.2297, 21.0122 through the shadow LocationManager.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.2297; longitude = 21.0122; accuracy = 8f; time = System.currentTimeMillis()
        })
        compose.waitUntil(10_000) {
            // Idling the main looper on each poll lets the service handle the fix and upload it.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            other.call("GET", "families/$fid/locations/latest").jsonArray
                .any { it.str("userId") == me.userId && (it.jsonObject["location"] as? JsonObject)?.get("lat").toString() == "52.2297" }
        }
        runBlocking { app.setSharing(false) }
        assertEquals(serviceName, stoppedService()!!.component!!.className)
    }

    @Test fun tripStartsServiceEvenWithSharingOffAndEndStopsIt() {
        val (me, _, fid) = TestBackend.family()
        signIn(me)
        // Sharing was never turned on, yet starting a trip starts the service and marks sharing
        // wanted.
        runBlocking { app.startTrip(ChatRef(fid), "Dom", 52.0, 21.0, 200) }
        assertEquals(serviceName, startedService()!!.component!!.className)
        assertTrue(app.session.sharingWanted)
        runBlocking { app.endTrip() }
        assertEquals(serviceName, stoppedService()!!.component!!.className)
        assertNull(app.session.tripTo)
    }

    @Test fun bootStartsSharingOnlyWhenWantedAndAllowed() {
        signIn(TestBackend.register())
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // Boot is tried three times in turn: not wanted, wanted without background permission,
        // then both; only the last starts the service.
        app.session.sharingWanted = false
        BootReceiver().onReceive(app, boot)
        assertNull(startedService())
        app.session.sharingWanted = true
        BootReceiver().onReceive(app, boot)
        assertNull(startedService()) // no background permission yet
        shadowApp.grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        BootReceiver().onReceive(app, boot)
        assertEquals(serviceName, startedService()!!.component!!.className)
    }

    /**
     * Builds a push whose data is the given string pairs; a later pair with the same key replaces
     * an earlier one in the Bundle.
     */
    private fun push(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } })

    @Test fun pushPostsNotificationsOncePerMessageAndNotForTheOpenChat() {
        signIn(TestBackend.register())
        val service = Robolectric.setupService(PushService::class.java)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val id = TestBackend.uniqueName("m")
        val msg = arrayOf("kind" to "message", "familyId" to "f1", "groupId" to "g1", "senderName" to "Ola",
            "preview" to "hej", "msgType" to "text", "chatName" to "Wycieczka")
        service.onMessageReceived(push("messageId" to id, *msg))
        // The same messageId delivered twice yields one notification.
        service.onMessageReceived(push("messageId" to id, *msg))
        assertEquals(1, nm.allNotifications.size)
        // The title joins the sender's name and the chat name.
        assertEquals("Ola · Wycieczka", shadowOf(nm.allNotifications[0]).contentTitle)
        // g:g1 matches the push's groupId, so that chat counts as open and its message posts
        // nothing.
        app.openChatKey = "g:g1"
        service.onMessageReceived(push("messageId" to "$id-2", *msg))
        assertEquals(1, nm.allNotifications.size)
        // The last pair overrides msgType to sos, which is posted even for the open chat.
        service.onMessageReceived(push("messageId" to "$id-3", *msg, "msgType" to "sos"))
        assertEquals(2, nm.allNotifications.size)
    }

    @Test fun newPushTokenIsRegisteredOnlyWhenLoggedIn() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("{}"))
            // commit writes synchronously, so the session reads this server URL from the start.
            app.getSharedPreferences("session", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", server.url("/").toString()).commit()
            val service = Robolectric.setupService(PushService::class.java)
            service.onNewToken("fcm-0")
            // With no token stored, no request reaches the server within half a second.
            assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
            app.session.token = "t1"
            service.onNewToken("fcm-1")
            val req = server.takeRequest(10, TimeUnit.SECONDS)!!
            // Once logged in, the new token is posted to /me/devices.
            assertEquals("POST /me/devices", "${req.method} ${req.path}")
            assertTrue(req.body.readUtf8().contains("fcm-1"))
        }
    }
}
