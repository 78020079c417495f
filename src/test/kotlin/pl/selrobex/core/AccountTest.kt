/*
 * Runs the sign-up, sign-in and sign-out screens of MainActivity against the test backend and
 * checks the resulting session state in app. Forms are filled through type, which finds a field by
 * its label, and buttons are scrolled into view before clicking. The realtime tests collect
 * app.realtime.events from a coroutine started undispatched, so the collector is subscribed before
 * anything is sent, and then look at which events arrived.
 */
package pl.selrobex.core

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.selrobex.AppTest
import pl.selrobex.TestBackend
import pl.selrobex.data.RtEvent

/** Register, log in, log out and realtime, from MainActivity against the backend. */
class AccountTest : AppTest() {
    /**
     * Matches the node carrying both the label text and a set-text action, so the field is hit and
     * not a separate label.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)

    /**
     * Login finishes in the background, so this polls the session for up to 10 s.
     */
    private fun waitLoggedIn() = compose.waitUntil(10_000) { app.session.isLoggedIn }

    @Test fun registerWithInviteJoinsTheFamily() {
        val (owner, _, fid) = TestBackend.family()
        val code = owner.invite(fid)
        val name = TestBackend.uniqueName("nowy")
        launch()
        waitForText("Załóż konto")
        type("Jak masz na imię?", "Ola")
        type("Nazwa użytkownika", name)
        type("Hasło", "haslo1234")
        type("Kod zaproszenia do rodziny", code)
        // The consent line sits below the fields and has to be scrolled to first.
        compose.onNodeWithText("Zgadzam się", substring = true).performScrollTo().performClick()
        compose.onNodeWithText("Załóż konto").performScrollTo().performClick()
        waitLoggedIn()
        // The join is seen once the families list holds the invited family, which must also become
        // the current one.
        compose.waitUntil(10_000) { app.families.value.any { it.id == fid } }
        assertEquals(fid, app.session.currentFamilyId)
    }

    @Test fun registerWithTakenLoginShowsMessage() {
        val taken = TestBackend.register()
        launch()
        waitForText("Załóż konto")
        type("Jak masz na imię?", "Ola")
        type("Nazwa użytkownika", taken.name)
        type("Hasło", "haslo1234")
        compose.onNodeWithText("Załóż konto").performScrollTo().performClick()
        waitForText("Ta nazwa użytkownika jest zajęta")
        assertTrue(!app.session.isLoggedIn)
    }

    @Test fun logInAndWrongPassword() {
        val user = TestBackend.register()
        launch()
        waitForText("Mam już konto – zaloguj")
        compose.onNodeWithText("Mam już konto – zaloguj").performScrollTo().performClick()
        type("Nazwa użytkownika", user.name)
        type("Hasło", "zlehaslo99")
        compose.onNodeWithText("Zaloguj").performScrollTo().performClick()
        waitForText("Nieprawidłowy login lub hasło")
        assertTrue(!app.session.isLoggedIn)
        // The field still holds the wrong password, and text input would append to it.
        compose.onNode(hasText("Hasło") and hasSetTextAction()).performTextClearance()
        type("Hasło", "haslo1234")
        compose.onNodeWithText("Zaloguj").performScrollTo().performClick()
        waitLoggedIn()
        assertEquals(user.userId, app.session.userId)
    }

    @Test fun logOutReturnsToLoginClearsSessionKeepsThemeAndStopsRealtime() {
        val (me, other, fid) = TestBackend.family()
        signIn(me)
        // Set before logging out, to show the theme outlives the session.
        app.session.themeMode = "dark"
        launch()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Menu").performClick()
        waitForText("Moje konto")
        compose.onNodeWithText("Moje konto").performClick()
        waitForText("Wyloguj")
        compose.onNodeWithText("Wyloguj").performScrollTo().performClick()
        waitForText("Zaloguj")
        assertNull(app.session.token)
        assertEquals("dark", app.session.themeMode)
        val events = mutableListOf<RtEvent>()
        // UNDISPATCHED subscribes before launch returns, so a message sent next cannot slip past
        // the collector.
        app.appScope.launch(start = CoroutineStart.UNDISPATCHED) { app.realtime.events.collect { events += it } }
        other.say("families/$fid", "Czy ktoś słyszy?")
        // Waits a second for any delivery; none of what arrives may be a NewMessage.
        Thread.sleep(1_000)
        assertTrue(events.none { it is RtEvent.NewMessage })
    }

    @Test fun realtimeDeliversAnotherMembersMessage() {
        val (me, other, fid) = TestBackend.family()
        val events = mutableListOf<RtEvent>()
        // Collecting starts before signIn so the Connected event is not missed.
        app.appScope.launch(start = CoroutineStart.UNDISPATCHED) { app.realtime.events.collect { events += it } }
        signIn(me)
        // The message is sent only once connected, so it cannot go out before the connection is
        // listening.
        compose.waitUntil(10_000) { events.any { it is RtEvent.Connected } }
        other.say("families/$fid", "Jestem w domu")
        compose.waitUntil(10_000) {
            events.any { it is RtEvent.NewMessage && it.message.body == "Jestem w domu" && it.message.familyId == fid }
        }
    }
}
