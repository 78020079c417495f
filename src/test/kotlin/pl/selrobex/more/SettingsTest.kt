/*
 * Covers "Ustawienia". A chosen theme takes effect at once and is stored in the session, and a
 * missing location permission is requested. Sharing can be resumed and paused, and a running trip
 * can be ended. Tapping a family member adds them to or removes them from the SOS contacts. Each
 * step is checked both on screen and on the backend.
 */
package pl.selrobex.more

import android.Manifest
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pl.selrobex.TestBackend
import pl.selrobex.ui.ThemeMode
import pl.selrobex.ui.ThemeSettings

/** "Ustawienia" with its sharing, permission, theme and SOS sections. */
class SettingsTest : MoreTest() {
    @Test fun themeAppliesAtOnceIsKeptAndAMissingPermissionIsAskedFor() {
        val (a, _, _) = TestBackend.family()
        val scenario = home(a)
        openPage("Ustawienia")
        tap("Jasny")
        compose.waitForIdle()
        // The choice must be live in ThemeSettings and kept as "light" in the session.
        assertEquals(ThemeMode.Light, ThemeSettings.mode)
        assertEquals("light", app.session.themeMode)
        ThemeSettings.set(app.session, ThemeMode.Dark)

        tap("Nadaj")   // the first row: precise location
        scenario.onActivity {
            // The request made by "Nadaj" must include fine location.
            assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(it).lastRequestedPermission.requestedPermissions)
        }
    }

    @Test fun sharingIsResumedAndPausedAndArrivingEndsTheTrip() {
        val (a, _, fid) = TestBackend.family()
        // The trip is started on the server before the app launches, so the page shows "W drodze
        // do: Dom" on first load.
        a.call("PUT", "me/trip", """{"familyId":"$fid","name":"Dom","lat":52.2,"lon":21.0,"radiusM":200}""")
        grantLocation()
        home(a)
        openPage("Ustawienia")
        waitForText("W drodze do: Dom")

        tap("Włącz udostępnianie")
        // field gives a JSON boolean as its text, so "true" or "false" is compared.
        awaitServer(a, "me") { it.field("sharing") == "true" }
        waitForText("Wstrzymaj teraz")
        tap("Wstrzymaj teraz")
        awaitServer(a, "me") { it.field("sharing") == "false" }

        tap("Dojechałem/-am do domu")
        // Once the trip ends, GET me holds no object under "trip".
        awaitServer(a, "me") { it.jsonObject["trip"] !is JsonObject }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("W drodze do: Dom").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun sosContactsATapChoosesOrDropsAPersonAndNobodyChosenWarns() {
        val (a, b, _) = TestBackend.family()
        val warning = "Nikt nie jest wybrany – SOS nie zostanie wysłany."
        home(a)
        openPage("Ustawienia")
        waitForText(warning)

        tap(b.name)
        // b is a's only peer, so the list has one entry, which must now be chosen.
        awaitServer(a, "me/sos-contacts") { it.jsonArray.single().field("chosen") == "true" }
        compose.waitUntil(10_000) { compose.onAllNodesWithText(warning).fetchSemanticsNodes().isEmpty() }

        // A second tap on the same person unchooses them, so the warning returns.
        tap(b.name)
        awaitServer(a, "me/sos-contacts") { it.jsonArray.single().field("chosen") == "false" }
        waitForText(warning)
    }
}
