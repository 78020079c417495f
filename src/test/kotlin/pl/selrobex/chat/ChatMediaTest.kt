/*
 * Drives the chat's attach menu end to end: each test signs in, opens the family chat through
 * familyChat, picks an attach item, then answers the camera, recorder or picker activity the app
 * started for a result, after writing into the app cache the file that activity would have
 * written. The outcome is checked on both sides, as bubbles found by text or content description
 * and as the stored message read back through the other member's account. Robolectric shadows
 * supply what has no device here: durations from the metadata retriever, recording length from the
 * advanced system clock, and the player from the latest dialog.
 */
package pl.selrobex.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.media3.common.PlaybackException
import androidx.media3.ui.PlayerView
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowSystemClock
import pl.selrobex.TestBackend

/** Photo, video and voice messages and the limits they rest on. */
class ChatMediaTest : ChatTestBase() {

    /**
     * Returns the other member, the family id and that family's chat path, which messages and
     * bytes use as the REST prefix; the signed-in user is the first member, so what the test sends
     * is read back as the other one.
     */
    private fun familyChat(): Triple<TestBackend.User, String, String> {
        val (a, b, fid) = TestBackend.family()
        signIn(a)
        chats()
        open("Cała rodzina")
        return Triple(b, fid, "families/$fid")
    }

    /**
     * The capture intent carries the Uri the camera or recorder is asked to write to; the test
     * writes there itself, as no camera app runs.
     */
    private fun Intent.output(): Uri = @Suppress("DEPRECATION") getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!

    /**
     * Delivers the started activity's result to MainActivity; an absent data Intent is sent as an
     * empty one.
     */
    private fun reply(request: Intent, code: Int, data: Intent? = null) =
        onActivity { shadowOf(it).receiveResult(request, code, data ?: Intent()) }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun cameraPhotoIsScaledToJpegUploadedShownAndOpensFullScreen() {
        val (b, _, path) = familyChat()
        attach("Zrób zdjęcie")
        val camera = startedForResult().intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val out = camera.output()
        // The output Uri comes from the app's own FileProvider, the same authority pick uses to
        // hand files to the app.
        assertEquals("${app.packageName}.files", out.authority)
        // The provider's photos/ root is cache/photos.
        File(app.cacheDir, out.path!!).outputStream().use {
            // The shot written is 3200 by 2400, large enough that the scaling checked below can be
            // seen.
            Bitmap.createBitmap(3200, 2400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        reply(camera, Activity.RESULT_OK)

        // Until it is opened, the photo bubble is the only node described Zdjęcie.
        waitUntil { countDescribed("Zdjęcie") == 1 }
        val sent = messages(b, path).single()
        assertEquals("image", sent.s("type"))
        val jpeg = bytes(b, "media/${sent.s("mediaId")}")
        // The second byte of the JPEG start marker shows the uploaded bytes are a JPEG.
        assertEquals(0xD8.toByte(), jpeg[1])
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            .also { BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, it) }
        // inJustDecodeBounds reads only the size: 3200 by 2400 arrives as 1600 by 1200, each side
        // halved and the 4:3 ratio kept.
        assertEquals(1600 to 1200, size.outWidth to size.outHeight)

        // Opening adds a second Zdjęcie node in the full-screen dialog; tapping the dialog closes
        // it, leaving one again.
        compose.onNodeWithContentDescription("Zdjęcie").performClick()
        waitUntil { countDescribed("Zdjęcie") == 2 }
        compose.onNode(isDialog()).performClick()
        waitUntil { countDescribed("Zdjęcie") == 1 }
    }

    @Test fun anUnreadablePhotoIsRefusedAndGalleryVideosAreSentUpTo45Mb() {
        val (b, _, path) = familyChat()
        // The camera says it saved, but wrote nothing.
        attach("Zrób zdjęcie")
        reply(startedForResult().intent, Activity.RESULT_OK)
        waitText("Nie udało się odczytać zdjęcia")
        // The error must come with no spinner left behind, so no indeterminate progress node may
        // remain.
        assertEquals(0, compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().size)

        // From the gallery a video of up to 45 MB is sent, a larger one is refused.
        pick(File(app.cacheDir, "videos/small.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096) { 5 }) })
        // 4096 bytes is far below the limit, so this video is sent and shows as a film bubble.
        waitText("▶ Film")
        assertEquals("video", messages(b, path).single().s("type"))
        val big = File(app.cacheDir, "videos/big.mp4")
        // Grows the file to 47,185,921 bytes, one byte over 45 MB counted as 45 × 1024 × 1024.
        RandomAccessFile(big, "rw").use { it.setLength(45L * 1024 * 1024 + 1) }
        pick(big)
        waitText("Film jest za duży (najwyżej 45 MB) albo nie da się go odczytać")
        // The refused file adds no message, and the attach button is usable again afterwards.
        assertEquals(1, messages(b, path).size)
        compose.onNodeWithContentDescription("Załącz").assertIsEnabled()
    }

    private fun pick(file: File) {
        attach("Wybierz ze zdjęć")
        // The picker's answer is a content Uri from the app's FileProvider over the cache file, in
        // the form a gallery returns.
        reply(startedForResult().intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, "${app.packageName}.files", file)))
    }

    @Test fun recordedVideoUploadsWithItsDurationAndOpensThePlayer() {
        val (b, _, path) = familyChat()
        attach("Nagraj filmik")
        val recorder = startedForResult().intent
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.action)
        // The clip is placed in cache/videos under the file name the recorder was given.
        val clip = File(app.cacheDir, "videos/${recorder.output().lastPathSegment}")
        clip.writeBytes(ByteArray(4096) { 7 })
        // The shadow retriever reports 3000 ms for that path, which the bubble shows as 3 s and
        // the message stores as durationMs.
        ShadowMediaMetadataRetriever.addMetadata(clip.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        reply(recorder, Activity.RESULT_OK)

        waitText("▶ Film (3 s)")
        val sent = messages(b, path).single()
        assertEquals("video" to 3000L, sent.s("type") to sent.n("durationMs"))
        // The bubble may come by realtime before the upload returns and the clip is deleted.
        waitUntil { !clip.exists() }
        click("▶ Film (3 s)")
        waitUntil { playerView() != null }
        val view = playerView()!!
        val player = view.player!!
        // The player is pointed at the API's media URL for the sent id, not at the local clip that
        // was deleted.
        assertEquals(app.api.mediaUrl(sent.s("mediaId")!!), player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // media/{id} answers 401 without the bearer header; with it the player gets the bytes and
        // only then finds that the test clip is no real video.
        waitUntil { player.playerError != null }
        assertEquals(PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED, player.playerError!!.errorCode)
    }

    /**
     * The player lives in the newest dialog that is still showing; the result is null until that
     * dialog is up.
     */
    private fun playerView() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.findPlayerView()

    /**
     * Depth-first search of the view tree, returning the first PlayerView found in child order.
     */
    private fun android.view.View.findPlayerView(): PlayerView? = when (this) {
        is PlayerView -> this
        is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findPlayerView() }
        else -> null
    }

    @Test fun voiceAsksForTheMicRejectsShortClipsSendsWithDurationAndPlaysBack() {
        val (b, _, path) = familyChat()
        attach("Wiadomość głosowa")
        val asked = onActivity { shadowOf(it).lastRequestedPermission }
        // The first voice choice asks for RECORD_AUDIO and nothing else.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The grant result is passed to the activity by hand; afterwards the app asks the user to
        // choose again instead of starting to record.
        onActivity { it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)) }
        waitText("wybierz jeszcze raz", substring = true)

        attach("Wiadomość głosowa")
        waitText("🔴 Nagrywanie", substring = true)
        // Sending with no clock time passed gives a clip too short to send.
        compose.onNodeWithContentDescription("Wyślij nagranie").performClick()
        waitText("Nagranie jest za krótkie")

        attach("Wiadomość głosowa")
        // Cancelling drops the recording without sending it.
        click("Anuluj")
        waitUntil { count("🔴 Nagrywanie", substring = true) == 0 }

        // The recorder writes voice-<start time>.m4a; the shadow recorder writes nothing, so the
        // clip is put where it goes.
        val from = System.currentTimeMillis()
        attach("Wiadomość głosowa")
        // The recorder's start time falls between from and to, so a WAV is written for every
        // millisecond in that range to cover the one the recorder names.
        val to = System.currentTimeMillis()
        (from..to).forEach { File(app.cacheDir, "voice/voice-$it.m4a").writeBytes(wav(400)) }
        // With 2.5 s of clock time the stored durationMs lands in 2500..2999 and the label shows
        // 0:02, whole seconds rounded down.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500))
        compose.onNodeWithContentDescription("Wyślij nagranie").performClick()
        waitText("▶ 🎤 Wiadomość głosowa 0:02")
        val sent = messages(b, path).single()
        assertEquals("voice", sent.s("type"))
        assertTrue(sent.n("durationMs")!! in 2500L..2999L)

        click("▶ 🎤 Wiadomość głosowa 0:02")
        // While playing, the bubble offers Zatrzymaj, which stops playback and brings the play
        // label back.
        waitText("⏹ Zatrzymaj")
        click("⏹ Zatrzymaj")
        waitText("▶ 🎤 Wiadomość głosowa 0:02")
        // Played to its end, the message shows its play label again.
        click("▶ 🎤 Wiadomość głosowa 0:02")
        waitText("⏹ Zatrzymaj")
        // The 400 ms clip ends on its own, after which no Zatrzymaj remains.
        waitUntil { count("⏹ Zatrzymaj") == 0 }
    }

    /** A mono 16-bit 8 kHz WAV of [ms] milliseconds of silence. */
    private fun wav(ms: Int): ByteArray {
        // Sound bytes are 8000 samples a second at 2 bytes each, so 400 ms gives 6400, placed
        // after a 44-byte header.
        val data = 8000 * 2 * ms / 1000
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            // 36 + data is the RIFF chunk size, the whole file less its first 8 bytes.
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray()); putInt(16)
            // Format fields in WAV order, matching the doc comment: PCM, one channel, 8000 Hz,
            // 16000 bytes a second, 2-byte frames, 16 bits.
            putShort(1); putShort(1); putInt(8000); putInt(16000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data)
        }.array()
    }
}
