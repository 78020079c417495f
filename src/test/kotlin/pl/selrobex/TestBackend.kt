package pl.selrobex

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.Dispatchers
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import pl.selrobex.data.appJson
import pl.selrobex.ui.MainActivity

/** The backend replacement (stubs/backend), one per test JVM; every test uses fresh user names. */
object TestBackend {
    val server: BackendServer by lazy { BackendServer().start() }
    private val http = OkHttpClient()
    private val seq = AtomicInteger()

    /** A user of the backend driven over HTTP, as another member's phone would. */
    class User(val token: String, val userId: String, val name: String) {
        fun call(method: String, path: String, body: String? = null): JsonElement {
            val rb = body?.toRequestBody("application/json".toMediaType())
                ?: if (method == "GET" || method == "DELETE") null else "{}".toRequestBody(null)
            val req = Request.Builder().url("${server.url}/$path").header("Authorization", "Bearer $token")
                .method(method, rb).build()
            http.newCall(req).execute().use {
                val text = it.body!!.string()
                check(it.isSuccessful) { "$method $path -> ${it.code} $text" }
                return appJson.parseToJsonElement(text.ifEmpty { "{}" })
            }
        }
        fun createFamily(name: String) = call("POST", "families", """{"name":"$name"}""").str("id")
        fun invite(familyId: String, role: String = "adult") =
            call("POST", "families/$familyId/invites", """{"role":"$role"}""").str("code")
        fun join(code: String) = call("POST", "invites/accept", """{"code":"$code","consent":true}""")
        fun say(chatPath: String, text: String) = call("POST", "$chatPath/messages", """{"text":"$text"}""")
    }

    fun JsonElement.str(key: String) = jsonObject[key]!!.jsonPrimitive.content

    fun uniqueName(prefix: String = "user") = "$prefix${System.nanoTime() % 1_000_000}${seq.incrementAndGet()}"

    fun register(name: String = uniqueName(), password: String = "haslo1234"): User {
        val req = Request.Builder().url("${server.url}/auth/register")
            .post("""{"username":"$name","password":"$password","displayName":"$name"}"""
                .toRequestBody("application/json".toMediaType())).build()
        val o = http.newCall(req).execute().use { appJson.parseToJsonElement(it.body!!.string()) as JsonObject }
        return User(o.str("token"), o.str("userId"), name)
    }

    /** Two users in one family: the first made it, the second joined with an invite. */
    fun family(): Triple<User, User, String> {
        val a = register(); val b = register()
        val fid = a.createFamily("Rodzina ${a.name}")
        b.join(a.invite(fid))
        return Triple(a, b, fid)
    }
}

/** Base of the app tests: the app points at the backend replacement and starts from MainActivity. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // Effects run on the main thread, as in the app (the test's own dispatcher would resume them on
    // the network thread), so waiting also runs the main looper and applies their state writes.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose: ComposeTestRule = MainLooperRule(createEmptyComposeRule(Dispatchers.Main))

    private class MainLooperRule(private val rule: ComposeTestRule) : ComposeTestRule by rule {
        override fun waitUntil(timeoutMillis: Long, condition: () -> Boolean) =
            rule.waitUntil(timeoutMillis) {
                shadowOf(Looper.getMainLooper()).idle()
                Snapshot.sendApplyNotifications()
                condition()
            }
    }
    val app: JestemApp get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun pointAtBackend() {
        app.getSharedPreferences("session", Context.MODE_PRIVATE).edit()
            .putString("serverUrl", TestBackend.server.url).commit()
        // FileProvider keeps its roots in a static map, while each test has its own cache folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After fun closeActivity() {
        scenario?.close()
        app.realtime.stop()
    }

    /** Signs [user] in the way LoginScreen does after a successful login. */
    fun signIn(user: TestBackend.User) {
        app.session.token = user.token
        app.session.userId = user.userId
        app.onLoggedIn()
    }

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent != null) ActivityScenario.launch<MainActivity>(intent) else ActivityScenario.launch(MainActivity::class.java))
            .also { scenario = it }

    /** Waits for [condition], letting the main looper's clock run so that frames (layout, dialogs) and posted work happen too. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    private fun mapViews(v: View): List<MapView> = when (v) {
        is MapView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { mapViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The map on screen (the last one laid out), once its style has loaded. */
    fun map(): MapLibreMap {
        var found: MapLibreMap? = null
        compose.waitUntil(10_000) {
            scenario!!.onActivity { a -> mapViews(a.window.decorView).lastOrNull()?.getMapAsync { found = it } }
            found?.style != null
        }
        return found!!
    }

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }
}
