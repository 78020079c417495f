/*
 * Exercises the "Zarządzanie grupami" page for a group that a creates on the server with b as its
 * other member. One test checks the family and group lists, the invite code flow, and removing b
 * from the group. The other opens the group's chat and deletes the group, which must ask first.
 * Group state is set up and checked through the backend API, not the UI.
 */
package pl.selrobex.more

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Test
import pl.selrobex.TestBackend

/** The groups page, "Zarządzanie grupami". */
class GroupsTest : MoreTest() {
    /**
     * singleOrNull gives null when no group, or more than one, has this name among those the
     * caller can see.
     */
    private fun groupNamed(user: TestBackend.User, fid: String, name: String) =
        user.call("GET", "families/$fid/groups").jsonArray.singleOrNull { it.field("name") == name }

    /**
     * Creates "Wycieczka" with a as creator and b as the only other member, and returns its id.
     */
    private fun newGroup(a: TestBackend.User, b: TestBackend.User, fid: String) =
        a.call("POST", "families/$fid/groups", """{"name":"Wycieczka","memberIds":["${b.userId}"]}""").field("id")!!

    @Test fun familiesAndMyGroupsShowAndTheGroupCodeAppearsAndAMemberIsRemoved() {
        val (a, b, fid) = TestBackend.family()
        newGroup(a, b, fid)
        home(a)
        openPage("Zarządzanie grupami")
        // a's family card must show the parent role and both members.
        waitForText("rodzic · 2 osoby")
        compose.onNodeWithText("Dodaj dziecko").assertExists()
        tap("Wycieczka")

        tap("Kod")
        click("Dalej")
        waitForText("Kod do przekazania")
        click("Gotowe")

        tap("Usuń")   // the first one is on the other member's row
        // With b removed only the creator a is left, so memberIds must shrink to one entry.
        awaitServer(a, "families/$fid/groups") {
            it.jsonArray.single { g -> g.field("name") == "Wycieczka" }.jsonObject["memberIds"]!!.jsonArray.size == 1
        }
    }

    @Test fun czatOpensThisGroupsChatAndDeletingAsksFirst() {
        val (a, b, fid) = TestBackend.family()
        val gid = newGroup(a, b, fid)
        b.say("groups/$gid", "Hej grupo")
        val scenario = home(a)
        openPage("Zarządzanie grupami")
        tap("Wycieczka")
        tap("Czat")
        waitForText("Hej grupo")

        // Back from the chat returns to the home screen, so the groups page has to be opened
        // again.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("Rodzina ${a.name}")
        openPage("Zarządzanie grupami")
        tap("Wycieczka")
        // Takes the last "Usuń" on the page, unlike tap, which takes the first one (on a member's
        // row).
        compose.onAllNodesWithText("Usuń").onLast().performClick()
        waitForText("Usunąć grupę Wycieczka?")
        // The group must still exist on the server while the question is shown, so nothing was
        // deleted before confirming.
        check(groupNamed(a, fid, "Wycieczka") != null)
        // Only the "Usuń" inside the dialog confirms; the page has its own buttons with the same
        // text.
        compose.onNode(hasText("Usuń") and hasAnyAncestor(isDialog())).performClick()
        awaitServer(a, "families/$fid/groups") { it.jsonArray.none { g -> g.field("name") == "Wycieczka" } }
    }
}
