package pl.selrobex.home

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pl.selrobex.TestBackend
import pl.selrobex.TestBackend.str

/** Realtime messages post notifications, and a tap opens that chat. */
class NotificationTest : HomeTestBase() {

    private fun posted(text: String): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.contains(text) == true }

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.tap(): Intent = shadowOf(contentIntent).savedIntent

    @Test fun messagesAndSosPostNotificationsAndATapOpensTheChat() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (a, b, fid) = TestBackend.family()
        val direct = b.call("POST", "families/$fid/direct", """{"userId":"${a.userId}"}""").str("id")
        val group = b.call("POST", "families/$fid/groups", """{"name":"Wnuki","memberIds":["${a.userId}"]}""").str("id")
        b.call("PUT", "me/sos-contacts", """{"userIds":["${a.userId}"]}""")
        signIn(a)
        val first = launch()
        // The home screen loads the groups and tells the app which of them are 1:1 threads.
        compose.waitUntil(10_000) { direct in app.directGroupIds }
        assertEquals(setOf(direct), app.directGroupIds)

        b.say("groups/$direct", "Tylko do Ciebie")
        b.say("groups/$group", "Do wnuków")
        b.say("families/$fid", "Do rodziny")
        b.call("POST", "families/$fid/sos", """{"note":"Pomocy","battery":12}""")
        compose.waitUntil(10_000) {
            listOf("Tylko do Ciebie", "Do wnuków", "Do rodziny", "Pomocy").all { posted(it) != null }
        }
        assertEquals(b.name, posted("Tylko do Ciebie")!!.title())
        assertEquals("${b.name} · czat grupy", posted("Do wnuków")!!.title())
        assertEquals(b.name, posted("Do rodziny")!!.title())
        assertEquals("SOS: ${b.name}", posted("Pomocy")!!.title())

        // A tap on a notification starts MainActivity with the chat in its extras.
        first.close()
        val scenario = launch(posted("Do rodziny")!!.tap())
        waitForUnmerged("Wiadomość…")
        waitForText("Do rodziny")
        // With the activity running, the next tap arrives through onNewIntent.
        val groupTap = posted("Do wnuków")!!.tap()
        scenario.onActivity {
            Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(it, groupTap)
        }
        waitForText("Do wnuków")
        // The chat on screen gets no notification for its own new messages.
        b.say("groups/$group", "Widzisz to?")
        waitForText("Widzisz to?")
        compose.waitForIdle()
        assertNull(posted("Widzisz to?"))
    }
}
