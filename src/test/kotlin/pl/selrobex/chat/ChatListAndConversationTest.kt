package pl.selrobex.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.selrobex.TestBackend
import pl.selrobex.data.Message
import pl.selrobex.data.appJson
import pl.selrobex.ui.formatShortTime

/** The chats tab, a conversation and the realtime rules the chat rests on. */
class ChatListAndConversationTest : ChatTestBase() {

    @Test fun chatsTabListsEveryChatWithPreviewTimeAndUnreadDot() {
        val (a, b, fid) = TestBackend.family()
        val wnuki = b.call("POST", "families/$fid/groups", """{"name":"Wnuki","memberIds":["${a.userId}"]}""").s("id")
        b.call("POST", "families/$fid/direct", """{"userId":"${a.userId}"}""")
        signIn(a)
        chats()
        waitText("Rozmowa prywatna")
        compose.onNodeWithText(b.name).assertExists()
        waitText("2 osoby · Brak wiadomości")
        assertEquals(0, countDescribed("Nieprzeczytane"))
        // The first message since the app's first launch is unread too.
        b.say("families/$fid", "Witajcie")
        waitText("${b.name}: Witajcie")
        waitUntil { countDescribed("Nieprzeczytane") == 1 }
        // Messages that arrive while the list is shown update the previews and light the dots.
        val family = b.say("families/$fid", "Obiad o 14")
        b.say("groups/$wnuki", "Cześć wnuki")
        waitText("${b.name}: Obiad o 14")
        waitText("2 osoby · ${b.name}: Cześć wnuki")
        waitText(formatShortTime(family.n("createdAt")!!))
        waitUntil { countDescribed("Nieprzeczytane") == 2 }

        open("Wnuki")
        waitText("Cześć wnuki")
        back()
        click("Czaty")
        waitUntil { countDescribed("Nieprzeczytane") == 1 }
        // A chat marked read elsewhere clears its dot on the list that is showing (seenTick).
        app.markSeen("f:$fid", System.currentTimeMillis() + 60_000)
        waitUntil { countDescribed("Nieprzeczytane") == 0 }
    }

    @Test fun conversationLoadsInOrderSendsOnceReceivesLiveAndIsMarkedRead() {
        val (a, b, fid) = TestBackend.family()
        b.say("families/$fid", "pierwsza")
        b.say("families/$fid", "druga")
        signIn(a)
        chats()
        open("Cała rodzina")
        waitText("druga")
        assertTrue(top("pierwsza") < top("druga"))

        compose.onNode(hasSetTextAction()).performTextInput("trzecia")
        compose.onNodeWithContentDescription("Wyślij").performClick()
        waitText("trzecia")
        // The other member's reply comes after the server's echo of mine, so by then the echo
        // has reached the chat as well.
        b.say("families/$fid", "czwarta")
        waitText("czwarta")
        assertEquals(1, compose.onAllNodesWithText("trzecia").fetchSemanticsNodes().size)
        assertEquals(1, messages(b, "families/$fid").count { it.s("body") == "trzecia" })
        assertTrue(top("trzecia") < top("czwarta"))

        // The open chat is read and its notifications are muted.
        assertEquals("f:$fid", app.openChatKey)
        val last = appJson.decodeFromString<Message>(messages(a, "families/$fid").last().toString())
        waitUntil { !app.isUnread("f:$fid", last) }
        back()
        waitUntil { app.openChatKey == null }
    }

    @Test fun aReconnectReloadsTheChatAndLosingTheGroupClosesIt() {
        val (a, b, fid) = TestBackend.family()
        val gid = b.call("POST", "families/$fid/groups", """{"name":"Tajne","memberIds":["${a.userId}"]}""").s("id")
        signIn(a)
        chats()
        open("Tajne")
        app.realtime.stop()
        b.say("groups/$gid", "w przerwie")
        app.realtime.start()
        waitText("w przerwie")

        b.call("DELETE", "groups/$gid/members/${a.userId}")
        waitClosed()
    }

    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
}
