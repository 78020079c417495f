/*
 * Checks three chat features from the signed-in first member's side against the test backend: SOS
 * messages posted by the other member, the trip panel fed by trips and location fixes, and the
 * group info dialog for renaming, adding, removing and leaving. Setup goes through REST calls made
 * as other users or straight into app, then the UI is driven with the ChatTestBase helpers. Each
 * change is confirmed from another account's view of the server.
 */
package pl.selrobex.chat

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.selrobex.TestBackend
import pl.selrobex.data.ChatRef
import pl.selrobex.location.LocationService
import pl.selrobex.ui.POLAND_ZOOM

/** The SOS bubble, trips in a chat, group info. */
class ChatSosTripsGroupsTest : ChatTestBase() {

    @Test fun sosShowsARedBubbleWhosePlaceOpensOnTheMap() {
        val (a, b, fid) = TestBackend.family()
        // a is made b's SOS contact before the two posts; the first has a position and battery
        // level, the second only a note.
        b.call("PUT", "me/sos-contacts", """{"userIds":["${a.userId}"]}""")
        b.call("POST", "families/$fid/sos", """{"lat":52.25,"lon":21.0,"battery":12,"note":"Pomocy"}""")
        b.call("POST", "families/$fid/sos", """{"note":"Bez GPS"}""")
        signIn(a)
        chats()
        open(b.name)
        waitText("Bez GPS")
        assertEquals(2, count("🚨 SOS"))
        assertEquals(1, count("bateria 12%", substring = true))
        assertEquals(1, count("(bez lokalizacji)"))
        click("📍 Pokaż miejsce na mapie")
        val map = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, map.action)
        // The map intent is a geo URI at the SOS point, labelled with the sender's name
        // Uri-encoded.
        assertEquals("geo:52.25,21.0?q=52.25,21.0(${Uri.encode(b.name)})", map.dataString)
    }

    @Test fun tripPanelListsLiveTripsTogglesTheMapAndKoniecEndsMine() {
        val (a, b, fid) = TestBackend.family()
        signIn(a)
        // The trip is started inside the app before the chat opens, so the panel lists it with no
        // position yet.
        runBlocking { app.startTrip(ChatRef(fid), "Dom", 52.23, 21.01, 200) }
        chats()
        open("Cała rodzina")
        waitText("Ty → Dom · czekam na pozycję")
        // A trip started into this chat while it is open shows up at once, with its distance.
        b.call("PUT", "me/trip", """{"familyId":"$fid","name":"Szkoła","lat":52.2,"lon":21.0,"radiusM":100}""")
        val now = System.currentTimeMillis()
        // Two fixes a minute apart, moving south toward Szkoła, give that row a distance and a
        // time.
        b.call("POST", "location", """{"points":[{"lat":52.23,"lon":21.0,"accuracy":5.0,"battery":80,"recordedAt":$now},""" +
            """{"lat":52.22,"lon":21.0,"accuracy":5.0,"battery":80,"recordedAt":${now + 60_000}}]}""")
        waitText("${b.name} → Szkoła · 2,1 km · ok. 2 min · ", substring = true)

        // Two nodes carry Zwiń mapę while the map is expanded, and two carry Pokaż mapę once
        // tapping my row collapses it.
        waitUntil { countDescribed("Zwiń mapę") == 2 }
        click("Ty → Dom", substring = true)
        waitUntil { countDescribed("Pokaż mapę") == 2 }
        // Expanded again, the new map is fitted to the riders, not left on Poland.
        click("Ty → Dom", substring = true)
        // A zoom above POLAND_ZOOM shows the camera was fitted to the trip positions.
        waitUntil { map().cameraPosition!!.zoom > POLAND_ZOOM }

        // Drains earlier stop records, so the next stopped service read is the one Koniec causes.
        while (shadowOf(app).nextStoppedService != null) Unit
        click("Koniec")
        waitUntil { count("Ty → Dom", substring = true) == 0 }
        // Ending clears the trip on the server and in the session, drops sharingWanted and stops
        // LocationService, while b's trip stays listed.
        assertEquals(JsonNull, a.call("GET", "me").jsonObject["trip"])
        assertNull(app.session.tripTo)
        assertFalse(app.session.sharingWanted)
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(1, count("${b.name} → Szkoła", substring = true))
    }

    // Text input in a dialog idles only on the small screen (as in the home tests).
    @Config(qualifiers = "w320dp-h470dp")
    @Test fun groupInfoListsMembersRenamesAddsRemovesAndLeavingClosesTheChat() {
        val (a, b, fid) = TestBackend.family()
        // c joins the family through a's invite but is not put in the group, which makes c the one
        // member who can be added.
        val c = TestBackend.register().also { it.join(a.invite(fid)) }
        // a creates the group and is therefore its founder, the one allowed to remove members
        // further down.
        val gid = a.call("POST", "families/$fid/groups", """{"name":"Wnuki","memberIds":["${b.userId}"]}""").s("id")!!
        signIn(a)
        chats()
        open("Wnuki")
        info()
        compose.onNodeWithText("założyciel", substring = true).assertExists()
        assertEquals(0, inDialog(c.name))

        click("✏️ Nazwa / tło")
        compose.onNode(hasSetTextAction().and(hasAnyAncestor(isDialog()))).performTextReplacement("Dzieci")
        click("Zapisz")
        waitText("Dzieci")
        // The new name is read back through b, a different member.
        assertEquals("Dzieci", group(b, fid, gid)!!.s("name"))

        // Only family members not yet in the group can be added.
        info()
        click("+ Dodaj")
        waitText("Dodaj do grupy")
        // b is already in the group, so the add dialog does not offer b.
        assertEquals(0, inDialog(b.name))
        clickInDialog(c.name)
        clickInDialog("Dodaj")
        waitUntil { group(b, fid, gid)!!.ids("memberIds") == setOf(a.userId, b.userId, c.userId) }

        // The creator removes a member with a long press.
        info()
        waitUntil { inDialog(c.name) == 1 }
        // The press is held while the main looper's clock runs past the long-press timeout; the
        // removal then closes the dialog under the finger.
        compose.onNode(hasText(b.name).and(hasAnyAncestor(isDialog()))).performTouchInput { down(center) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Checked through c, who is still a member after b's removal.
        waitUntil { group(c, fid, gid)!!.ids("memberIds") == setOf(a.userId, c.userId) }

        info()
        click("🚪 Opuść grupę")
        waitText("Opuścić grupę?")
        click("Wyjdź")
        waitClosed()
        // After b's removal and a's leaving, c alone remains, and the group still exists without
        // its founder.
        assertEquals(setOf(c.userId), group(c, fid, gid)!!.ids("memberIds"))
    }

    /**
     * Opens the group members dialog and waits for its fixed note, so callers can query the dialog
     * at once.
     */
    private fun info() {
        compose.onNodeWithContentDescription("Członkowie grupy").performClick()
        waitText("Grupę widzą tylko jej członkowie.")
    }

    /**
     * Counts nodes with [text] anywhere inside a dialog, leaving out the conversation behind it.
     */
    private fun inDialog(text: String) =
        compose.onAllNodes(hasText(text).and(hasAnyAncestor(isDialog()))).fetchSemanticsNodes().size
}
