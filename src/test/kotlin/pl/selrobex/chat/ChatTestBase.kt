/*
 * Wraps AppTest's compose rule and backend access in the steps the chat tests repeat. chats
 * launches MainActivity and keeps the scenario, which startedForResult and onActivity then need,
 * so chats must run before them. open and waitClosed key on the conversation's Wiadomość…
 * placeholder. Every wait polls for up to 15 seconds, and the JSON helpers turn backend answers
 * into plain values.
 */
package pl.selrobex.chat

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import pl.selrobex.AppTest
import pl.selrobex.TestBackend
import pl.selrobex.ui.MainActivity

/** Steps shared by the chat tests: the app opened on the Chats tab, a chat opened from it. */
abstract class ChatTestBase : AppTest() {
    /**
     * Set only by chats; reading it before then throws.
     */
    lateinit var scenario: ActivityScenario<MainActivity>

    fun click(text: String, substring: Boolean = false) =
        compose.onNodeWithText(text, substring = substring).performClick()

    fun clickInDialog(text: String) =
        compose.onNode(hasText(text).and(hasAnyAncestor(isDialog()))).performClick()

    fun count(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size

    fun countDescribed(description: String) =
        compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().size

    /**
     * Every wait in the chat tests shares this 15 s limit.
     */
    fun waitUntil(condition: () -> Boolean) = waitFor(15_000, condition)

    fun waitText(text: String, substring: Boolean = false) = waitUntil { count(text, substring) > 0 }

    /** Starts the app (already signed in) and shows the Chats tab. */
    fun chats() {
        scenario = launch()
        waitText("Czaty")
        click("Czaty")
        waitText("Cała rodzina")
    }

    /** Taps the chat-list row holding [row] and waits for the conversation's text field. */
    fun open(row: String) {
        waitText(row)
        click(row)
        // The conversation counts as open once its field's placeholder appears.
        waitUntil { compose.onAllNodesWithText("Wiadomość…", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Waits until the conversation is gone and the home screen shows again. */
    fun waitClosed() = waitUntil {
        // Closed means both that the placeholder is gone and that the Czaty tab is back, so a
        // half-finished navigation does not pass.
        compose.onAllNodesWithText("Wiadomość…", useUnmergedTree = true).fetchSemanticsNodes().isEmpty() && count("Czaty") > 0
    }

    fun back() = compose.onNodeWithContentDescription("Wstecz").performClick()

    /** Chooses [item] in the attach menu. */
    fun attach(item: String) {
        compose.onNodeWithContentDescription("Załącz").performClick()
        click(item)
    }

    /** The activity the attach item started for a result (camera, recorder, picker). */
    fun startedForResult(): ShadowActivity.IntentForResult {
        var started: ShadowActivity.IntentForResult? = null
        scenario.onActivity { started = shadowOf(it).nextStartedActivityForResult }
        // Throws if the app has not started an activity for a result.
        return started!!
    }

    fun <T> onActivity(block: (MainActivity) -> T): T {
        var result: T? = null
        scenario.onActivity { result = block(it) }
        // The block runs before onActivity returns, so result holds its value; T may itself be
        // nullable, hence the unchecked cast from T?.
        @Suppress("UNCHECKED_CAST") return result as T
    }

    fun messages(user: TestBackend.User, chatPath: String): List<JsonElement> =
        user.call("GET", "$chatPath/messages").jsonArray

    fun group(user: TestBackend.User, familyId: String, groupId: String): JsonElement? =
        user.call("GET", "families/$familyId/groups").jsonArray.firstOrNull { it.s("id") == groupId }

    /**
     * Reads raw media bytes with the user's bearer token, outside the app's own client.
     */
    fun bytes(user: TestBackend.User, path: String): ByteArray = OkHttpClient().newCall(
        Request.Builder().url("${TestBackend.server.url}/$path").header("Authorization", "Bearer ${user.token}").build()
    ).execute().use { it.body!!.bytes() }

    /**
     * Null when the key is missing or holds a non-string such as a number.
     */
    fun JsonElement.s(key: String): String? = jsonObject[key]?.jsonPrimitive?.takeIf { it.isString }?.content
    /**
     * Null when the key is missing or does not hold a whole number.
     */
    fun JsonElement.n(key: String): Long? = jsonObject[key]?.jsonPrimitive?.longOrNull
    /**
     * The key must exist and hold an array; order and duplicates are dropped by the set.
     */
    fun JsonElement.ids(key: String) = jsonObject[key]!!.jsonArray.map { it.jsonPrimitive.content }.toSet()
}
