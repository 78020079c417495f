/*
 * Checks the Help and About pages, and that Back on a menu page returns home without finishing the
 * activity. It also checks that "Moje strefy" follows a zone added on the server while the page is
 * open.
 */
package pl.selrobex.more

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import pl.selrobex.TestBackend

/** The Help and About pages, plus Back on a page and the live zones page. */
class PagesTest : MoreTest() {
    @Test fun helpPointsSosAtSettingsAndAboutShowsVersionAndServer() {
        val (a, _, _) = TestBackend.family()
        val scenario = home(a)
        openPage("Pomoc")
        waitForText("Kwadrat u góry ekranu")
        compose.onNodeWithText("osobom wybranym w Ustawieniach → Kto dostaje SOS", substring = true).assertExists()

        // Back must close the page, not the activity, so isFinishing is checked right after it.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); check(!it.isFinishing) }
        waitForText("Rodzina ${a.name}")
        compose.onAllNodesWithText("Kwadrat u góry ekranu").fetchSemanticsNodes().let { check(it.isEmpty()) }

        openPage("O programie")
        @Suppress("DEPRECATION")
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "?"
        waitForText("Daj znać! $version")
        waitForText(TestBackend.server.url)
    }

    @Test fun zonesPageFollowsMyZoneChangesLive() {
        val (a, _, _) = TestBackend.family()
        home(a)
        openPage("Moje strefy")
        waitForText("Dodaj dom")
        // The zone is added behind the app's back, so seeing "Dom" shows the page updates live.
        // Its "Dodaj dom" prompt must then go away.
        a.call("POST", "me/zones", """{"kind":"home","name":"Dom","lat":52.2,"lon":21.0,"radiusM":150}""")
        waitForText("Dom")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Dodaj dom").fetchSemanticsNodes().isEmpty() }
    }
}
