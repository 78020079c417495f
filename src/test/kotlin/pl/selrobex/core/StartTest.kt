/*
 * Launches the app, waits for "Załóż konto" and asserts that it and "Nazwa użytkownika" both exist
 * on the first screen.
 */
package pl.selrobex.core

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import pl.selrobex.AppTest

class StartTest : AppTest() {
    @Test fun launcherStartsOnTheLoginScreen() {
        launch()
        waitForText("Załóż konto")
        compose.onNodeWithText("Załóż konto").assertExists()
        compose.onNodeWithText("Nazwa użytkownika").assertExists()
    }
}
