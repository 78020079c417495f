package pl.selrobex.home

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.jsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pl.selrobex.TestBackend
import pl.selrobex.TestBackend.str

/** Issue 4 jobs 1-4: home loads, create a family with an invite, join with a code, the drawer. */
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

    @Test fun theCurrentFamilyShowsWithItsTabsAndAnUnreadBadgeOnChats() {
        val (a, b, _) = TestBackend.family()
        val second = a.createFamily("Druga ${a.name}")
        b.join(a.invite(second))
        signIn(a)
        app.session.currentFamilyId = second
        launch()
        waitShown("Druga ${a.name}")
        assertFalse(shown("Rodzina ${a.name}"))
        listOf("Mapa", "Czaty", "Historia").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        // A message from another member in the shown family makes one unread chat; once my own
        // reply is the last message, the chat is no longer unread.
        b.say("families/$second", "Jest ktoś?")
        waitShown("1")
        a.say("families/$second", "Jestem")
        compose.waitUntil(10_000) { !shown("1") }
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
        click("Anuluj")
        compose.onNodeWithContentDescription("Wstecz").performClick()
        waitShown("Mapa")
        assertEquals(beta, app.session.currentFamilyId)
    }
}
