package pl.selrobex.home

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import pl.selrobex.AppTest
import pl.selrobex.TestBackend

/** Shared steps of the home tests: clicks, waits and server look-ups. */
abstract class HomeTestBase : AppTest() {
    fun click(text: String, substring: Boolean = false) =
        compose.onNodeWithText(text, substring = substring).performClick()

    /** Clicks [text] inside an open dialog (the screen behind may show the same text). */
    fun clickInDialog(text: String) =
        compose.onNode(hasText(text).and(hasAnyAncestor(isDialog()))).performClick()

    /** Whether a node with [text] is on screen (the closed drawer keeps its items off screen). */
    fun shown(text: String): Boolean {
        val nodes = compose.onAllNodesWithText(text)
        return nodes.fetchSemanticsNodes().indices.any { nodes[it].isDisplayed() }
    }

    fun waitShown(text: String) = compose.waitUntil(10_000) { shown(text) }

    /** Text that sits unmerged under a field, such as a placeholder. */
    fun waitForUnmerged(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The groups and direct threads [user] belongs to in [familyId], as the server holds them. */
    fun groupsOf(user: TestBackend.User, familyId: String): List<JsonElement> =
        user.call("GET", "families/$familyId/groups").jsonArray

    fun messagesOf(user: TestBackend.User, chatPath: String): List<JsonElement> =
        user.call("GET", "$chatPath/messages").jsonArray

    fun JsonElement.bool(key: String) = jsonObject[key]!!.jsonPrimitive.boolean
    fun JsonElement.ids(key: String) = jsonObject[key]!!.jsonArray.map { it.jsonPrimitive.content }.toSet()
}
