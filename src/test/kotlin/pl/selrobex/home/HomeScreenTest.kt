package pl.selrobex.home

import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.jsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import androidx.test.core.app.ActivityScenario
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pl.selrobex.TestBackend
import pl.selrobex.TestBackend.str
import pl.selrobex.ui.MainActivity

/** Home loads, create a family with an invite, join with a code, the drawer. */
// On a taller test screen, typing into a text field of a dialog never lets Compose get idle (the
// focused-rect request relayouts the dialog window over and over); the dialogs are tested here.
@Config(qualifiers = "w320dp-h470dp")
class HomeScreenTest : HomeTestBase() {

    @Test fun withoutFamilyTheWelcomeOffersCreateJoinAndLogout() {
        signIn(TestBackend.register())
        launch()
        waitForText("Załóż rodzinę")
        compose.onNodeWithText("Mam kod zaproszenia").assertIsDisplayed()
        click("Wyloguj")
        waitForText("Zaloguj")
        assertFalse(app.session.isLoggedIn)
    }

    /** The Chats tab as drawn (the tab item keeps its icon and badge out of the semantics). */
    private fun chatsTabPixels(scenario: ActivityScenario<MainActivity>): IntArray {
        compose.waitForIdle()
        val r = compose.onNodeWithText("Czaty").fetchSemanticsNode().boundsInWindow
        lateinit var pixels: IntArray
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            val w = r.width.toInt()
            pixels = IntArray(w * r.height.toInt())
            bitmap.getPixels(pixels, 0, w, r.left.toInt(), r.top.toInt(), w, r.height.toInt())
        }
        return pixels
    }

    private fun IntArray.differsFrom(other: IntArray) = indices.count { this[it] != other[it] } > 20

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun theCurrentFamilyShowsWithItsTabsAndAnUnreadBadgeOnChats() {
        val (a, b, _) = TestBackend.family()
        val second = a.createFamily("Druga ${a.name}")
        b.join(a.invite(second))
        // History the user has read (marked seen, as opening the chat does) puts no badge on Chats.
        b.say("families/$second", "Dawno temu")
        app.markSeen("f:$second")
        signIn(a)
        app.session.currentFamilyId = second
        val scenario = launch()
        waitShown("Druga ${a.name}")
        assertFalse(shown("Rodzina ${a.name}"))
        listOf("Mapa", "Czaty", "Historia").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        val read = chatsTabPixels(scenario)
        // A message from another member in the shown family puts a badge on Chats; once my own
        // reply is the last message, the chat is no longer unread and the badge goes.
        b.say("families/$second", "Jest ktoś?")
        compose.waitUntil(10_000) { app.families.value.any { it.lastMessage?.body == "Jest ktoś?" } }
        assertTrue(chatsTabPixels(scenario).differsFrom(read))
        a.say("families/$second", "Jestem")
        compose.waitUntil(10_000) { app.families.value.any { it.lastMessage?.body == "Jestem" } }
        assertFalse(chatsTabPixels(scenario).differsFrom(read))
    }

    @Test fun createdFamilyGetsAnInviteCodeThatWyslijSends() {
        signIn(TestBackend.register())
        launch()
        waitForText("Załóż rodzinę")
        click("Załóż rodzinę")
        compose.onNodeWithText("Nazwa rodziny").performTextInput("  Nasza  ")
        click("Utwórz")
        waitForText("Z kim się dzielisz?")
        click("Dorosły")
        click("Dalej")
        waitForText("Kod do przekazania")
        compose.onNodeWithText("Rola: dorosły", substring = true).assertIsDisplayed()
        click("Wyślij")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val code = send.getStringExtra(Intent.EXTRA_TEXT)!!.substringAfter("Kod: ")
        compose.onNodeWithText(code).assertIsDisplayed()
        // The code is a real invite into the new family, with the role chosen in RoleDialog.
        val joiner = TestBackend.register()
        val family = joiner.join(code)
        assertEquals("Nasza", family.str("name"))
        assertEquals("adult", joiner.call("GET", "families").jsonArray.single().str("myRole"))
        click("Gotowe")
        waitShown("Nasza")
        assertEquals(family.str("id"), app.session.currentFamilyId)
    }

    @Test fun joinNeedsConsentAndAGoodCode() {
        val owner = TestBackend.register()
        val fid = owner.createFamily("Rodzina ${owner.name}")
        signIn(TestBackend.register())
        launch()
        waitForText("Mam kod zaproszenia")
        join("ZZZZ2222")
        waitForText("Kod zaproszenia jest nieprawidłowy lub wygasł")
        join(owner.invite(fid).lowercase())
        waitShown("Rodzina ${owner.name}")
        compose.onNodeWithText("Mapa").assertIsDisplayed()
        assertEquals(fid, app.session.currentFamilyId)
    }

    private fun join(code: String) {
        click("Mam kod zaproszenia")
        compose.onNodeWithText("Kod zaproszenia").performTextInput(code)
        compose.onNodeWithText("Dołącz").assertIsNotEnabled()
        click("Zgadzam się", substring = true)
        click("Dołącz")
    }

    @Test fun drawerSwitchesFamiliesAndOpensMenuPages() {
        val u = TestBackend.register()
        val alfa = u.createFamily("Alfa ${u.name}")
        val beta = u.createFamily("Beta ${u.name}")
        signIn(u)
        app.session.currentFamilyId = alfa
        launch()
        waitShown("Alfa ${u.name}")
        compose.onNodeWithContentDescription("Menu").performClick()
        click("Beta ${u.name}")
        compose.waitUntil(10_000) { shown("Beta ${u.name}") && !shown("Alfa ${u.name}") }
        assertEquals(beta, app.session.currentFamilyId)

        compose.onNodeWithContentDescription("Menu").performClick()
        click("Moje strefy")
        waitForText("Dodaj strefę")
        // The zones page hands its editor to the home screen, which opens it.
        click("Dodaj strefę")
        waitForText("Promień")
        compose.onNodeWithText("Anuluj").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Wstecz").performClick()
        waitShown("Mapa")
        assertEquals(beta, app.session.currentFamilyId)
    }
}
