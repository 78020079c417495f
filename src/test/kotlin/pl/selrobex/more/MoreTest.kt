package pl.selrobex.more

import android.Manifest
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import androidx.test.core.app.ActivityScenario
import org.robolectric.Shadows.shadowOf
import pl.selrobex.AppTest
import pl.selrobex.TestBackend
import pl.selrobex.ui.MainActivity

/** Menu pages are reached as a user does: log in, home, drawer ("Menu"), page title. */
abstract class MoreTest : AppTest() {
    /** Signs [user] in, starts MainActivity and waits for the home screen of [family]. */
    fun home(user: TestBackend.User, family: String = "Rodzina ${user.name}"): ActivityScenario<MainActivity> {
        signIn(user)
        return launch().also { waitForText(family) }
    }

    fun openPage(title: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.waitForIdle()
        compose.onAllNodesWithText(title).onFirst().performScrollTo().performClick()
        compose.waitForIdle()
    }

    fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    /** Clicks [text] on a menu page, scrolling it into view first. */
    fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    fun grantLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /** Waits until [check] holds for the server's answer to GET [path] as [user]. */
    fun awaitServer(user: TestBackend.User, path: String, check: (JsonElement) -> Boolean) =
        compose.waitUntil(10_000) { check(user.call("GET", path)) }

    fun JsonElement.field(key: String): String? = jsonObject[key]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content
}
