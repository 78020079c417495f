/*
 * Tests the sharing square in the home top bar and its dialog on a small 320×470 dp screen.
 * Turning sharing on first asks for location permission, and sharing starts only once the grant
 * arrives and the app resumes. Choosing a zone and then a person starts a trip and opens their
 * direct chat; "Zakończ" ends the trip. A child cannot turn its sharing off. The square is found
 * by its content description, which changes with the state, so each lookup by description also
 * checks that state.
 */
package pl.selrobex.more

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.selrobex.TestBackend
import pl.selrobex.ui.MainActivity

/** The sharing square of the home top bar and its dialog (whose address field never
 * lets a dialog go idle on the taller test screen). */
@Config(qualifiers = "w320dp-h470dp")
class SharingTest : MoreTest() {
    /**
     * Dialog texts also appear elsewhere on screen, so only nodes with a dialog ancestor are
     * matched.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    private fun square(description: String) = compose.onNodeWithContentDescription(description)

    @Test fun dialogAsksForLocationBeforeSharingOnAndTurnsItOff() {
        val (a, _, _) = TestBackend.family()
        val scenario = home(a)
        square("Lokalizacja wyłączona – włącz").performClick()
        inDialog("Wyłączone").performClick()
        compose.waitForIdle()
        lateinit var activity: MainActivity
        // The activity is held outside onActivity so that its shadow and permission callback can
        // be used later in the test.
        scenario.onActivity { activity = it }
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        // Until permission is granted the server must still have sharing off.
        assertEquals("false", a.call("GET", "me").field("sharing"))

        // The system's permission dialog pauses the app; the square reads the grant again on resume.
        scenario.moveToState(Lifecycle.State.STARTED)
        // The grant is recorded first, so that the result delivered next and the resume both find
        // the permission held.
        grantLocation()
        // Answers the app's own request with its request code, with every requested permission
        // marked as granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        scenario.moveToState(Lifecycle.State.RESUMED)
        // Only after the resume must the server see sharing turned on.
        awaitServer(a, "me") { it.field("sharing") == "true" }
        waitForText("Włączone")
        square("Udostępniasz lokalizację").assertExists()

        inDialog("Włączone").performClick()
        awaitServer(a, "me") { it.field("sharing") == "false" }
        waitForText("Wyłączone")
    }

    @Test fun tripToAZoneGoesIntoThePersonsDirectChatWhichOpensAndZakonczEndsIt() {
        val (a, b, fid) = TestBackend.family()
        // A zone of a's own, which the dialog should offer as a trip goal.
        a.call("POST", "me/zones", """{"kind":"place","name":"Szkoła","lat":52.2,"lon":21.0,"radiusM":300}""")
        grantLocation()
        val scenario = home(a)
        square("Lokalizacja wyłączona – włącz").performClick()
        // The zone may not be in the dialog yet when it opens, so the test waits for it before
        // clicking.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Szkoła") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        inDialog("Szkoła").performClick()
        // Choosing b completes the trip setup; the chat's "Wiadomość…" input shows that a
        // conversation opened.
        inDialog(b.name).performClick()

        waitForText("Wiadomość…")
        awaitServer(a, "me") { it.jsonObject["trip"] is JsonObject }
        val trip = a.call("GET", "me").jsonObject["trip"]!!
        assertEquals("Szkoła", trip.field("name"))
        assertEquals(fid, trip.field("familyId"))
        // The trip's groupId must point to a group marked direct, the one-to-one thread with b in
        // the same family.
        val chat = a.call("GET", "families/$fid/groups").jsonArray.single { it.field("id") == trip.field("groupId") }
        assertEquals("true", chat.field("direct"))

        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("Rodzina ${a.name}")
        // While the trip runs, the square's description names the goal, and clicking it reopens
        // the dialog.
        square("Udostępniasz trasę do celu Szkoła").performClick()
        inDialog("Zakończ").performClick()
        awaitServer(a, "me") { it.jsonObject["trip"] !is JsonObject }
        // Sharing was never turned on, so ending the trip brings the square back to the off state.
        square("Lokalizacja wyłączona – włącz").assertExists()
    }

    @Test fun childsSharingCannotBeTurnedOffAndAMissingGrantShowsOnTheSquare() {
        // Here a makes the family herself and invites the child with the "child" role, and no
        // location permission is granted.
        val a = TestBackend.register()
        val child = TestBackend.register()
        val fid = a.createFamily("Rodzina ${a.name}")
        child.join(a.invite(fid, "child"))
        // The child has no family of its own, so home waits for the name of a's family.
        home(child, "Rodzina ${a.name}")
        // Without a grant the square says access is missing, yet the child's "Włączone" switch
        // must stay disabled.
        square("Brak dostępu do lokalizacji").performClick()
        inDialog("Włączone").assertIsNotEnabled()
    }
}
