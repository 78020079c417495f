/*
 * Drives the "Moje konto" page through the UI against the test backend. One test picks a gallery
 * photo, which must reach the server as a JPEG and then be removable. The other saves a padded
 * display name, which must be stored trimmed, and then logs out. Server state is read back with
 * direct authorised HTTP calls, not through the app's screens.
 */
package pl.selrobex.more

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pl.selrobex.TestBackend
import pl.selrobex.ui.AvatarImages

/** The account page, "Moje konto". */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest : MoreTest() {
    /**
     * Reads the stored avatar straight from the test server with the user's bearer token, so the
     * assertion sees the exact bytes the app uploaded.
     */
    private fun avatarBytes(user: TestBackend.User): ByteArray = OkHttpClient().newCall(
        Request.Builder().url("${TestBackend.server.url}/users/${user.userId}/avatar")
            .header("Authorization", "Bearer ${user.token}").build()
    ).execute().use { it.body!!.bytes() }

    @Test fun galleryPhotoIsUploadedAsJpegShowsAndUsunZdjecieRemovesIt() {
        val (a, _, _) = TestBackend.family()
        val scenario = home(a)
        openPage("Moje konto")
        click("Z galerii")
        compose.waitForIdle()
        val picked = File(app.cacheDir, "picked.png")
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picked)
        // Answers the gallery picker the page started with RESULT_OK and a file Uri, as the system
        // picker would after a choice.
        scenario.onActivity {
            val shadow = shadowOf(it)
            val started = shadow.nextStartedActivityForResult
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }

        waitForText("Usuń zdjęcie")
        // A JPEG begins with FF D8, so comparing only the first two bytes shows that the 64×48 PNG
        // was converted before upload.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), avatarBytes(a).copyOf(2))
        // Waits up to 10 s for AvatarImages.newest to give a non-null value for this user before
        // the photo is removed.
        compose.waitUntil(10_000) { AvatarImages.newest(a.userId) != null }

        click("Usuń zdjęcie")
        waitForText("Zdjęcie usunięte.")
        // After removal the server reports avatarAt as JSON null, which field turns into Kotlin
        // null.
        assertNull(a.call("GET", "me").field("avatarAt"))
    }

    @Test fun displayNameIsSavedAndWylogujLogsOut() {
        val (a, _, _) = TestBackend.family()
        home(a)
        openPage("Moje konto")
        // The spaces around the name check that only the trimmed text "Ala z Konta" is saved.
        compose.onNode(hasSetTextAction()).performTextReplacement("  Ala z Konta ")
        click("Zapisz nazwę")
        waitForText("Zapisano.")
        assertEquals("Ala z Konta", a.call("GET", "me").field("displayName"))

        tap("Wyloguj")
        waitForText("Nazwa użytkownika")
        // Logging out must bring back the login form, whose "Nazwa użytkownika" label is awaited,
        // and clear the stored session token.
        assertNull(app.session.token)
    }
}
