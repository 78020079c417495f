/*
 * Drives the new-chat picker from the Chats tab and the home SOS dialog, signed in as the first
 * member of a two-person TestBackend family. Each test acts through the UI, then reads back what
 * the server stored through HomeTestBase's groupsOf and messagesOf. The assertions therefore check
 * persisted groups and messages, not only screen text.
 */
package pl.selrobex.home

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import pl.selrobex.TestBackend
import pl.selrobex.TestBackend.str

/** A new chat from the FAB, and the home SOS dialog that sends an SOS. */
// On a taller test screen, typing into a text field of a dialog never lets Compose get idle (the
// focused-rect request relayouts the dialog window over and over); the dialogs are tested here.
@Config(qualifiers = "w320dp-h470dp")
class NewChatAndSosTest : HomeTestBase() {

    /**
     * The wait for "Nowa grupa" makes sure the picker dialog is open before callers click inside
     * it.
     */
    private fun openNewChat() {
        waitForText("Czaty")
        click("Czaty")
        compose.onNodeWithContentDescription("Nowy czat").performClick()
        waitForText("Nowa grupa")
    }

    @Test fun fabCreatesANamedGroupOrWritesToOneMemberAndTheChatOpens() {
        val (a, b, fid) = TestBackend.family()
        signIn(a)
        launch()
        openNewChat()
        clickInDialog("Nowa grupa")
        // With no name typed and no member picked, the dialog's "Utwórz" is disabled. Matching
        // inside the dialog skips the same text if it shows behind it.
        compose.onNode(hasText("Utwórz").and(hasAnyAncestor(isDialog()))).assertIsNotEnabled()
        compose.onNodeWithText("Nazwa grupy (np. 'wnuki')").performTextInput("Wnuki")
        clickInDialog(b.name)
        clickInDialog("Utwórz")
        waitForUnmerged("Wiadomość…")
        val named = groupsOf(b, fid).single()
        assertEquals("Wnuki", named.str("name"))
        assertEquals(setOf(a.userId, b.userId), named.ids("memberIds"))

        compose.onNodeWithContentDescription("Wstecz").performClick()
        openNewChat()
        clickInDialog(b.name)
        // Tapping one member straight away, without "Nowa grupa", makes a direct thread, so the
        // server is polled until it lists one with direct set.
        compose.waitUntil(10_000) { groupsOf(b, fid).any { it.bool("direct") } }
        waitForUnmerged("Wiadomość…")
        val direct = groupsOf(b, fid).single { it.bool("direct") }
        assertEquals(setOf(a.userId, b.userId), direct.ids("memberIds"))
        // The app must also learn that this thread is direct, through app.directGroupIds.
        compose.waitUntil(10_000) { direct.str("id") in app.directGroupIds }
    }

    @Test fun sosDialogListsTheRecipientsAndSendsToThem() {
        val (a, b, fid) = TestBackend.family()
        signIn(a)
        launch()
        waitForText("SOS")
        // Nobody chosen: the dialog says so and cannot send.
        click("SOS")
        waitForText("Nikt nie jest wybrany do SOS", substring = true)
        compose.onNodeWithText("Wyślij SOS").assertIsNotEnabled()
        click("Anuluj")

        // b is set as a's SOS contact on the server, so reopening the dialog must load the new
        // recipient list.
        a.call("PUT", "me/sos-contacts", """{"userIds":["${b.userId}"]}""")
        click("SOS")
        waitForText("dostaną: ${b.name}.", substring = true)
        click("Wyślij SOS")
        waitForText("Alarm SOS wysłany (1 osoba)")
        // The SOS arrives as the last message of the direct thread between a and b, typed "sos",
        // with the dialog's fixed body and a as sender.
        val thread = groupsOf(b, fid).single { it.bool("direct") }
        val sos = messagesOf(b, "groups/${thread.str("id")}").last()
        assertEquals("sos", sos.str("type"))
        assertEquals("Potrzebuję pomocy!", sos.str("body"))
        assertEquals(a.userId, sos.str("senderId"))
    }
}
