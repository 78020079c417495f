// A stand-in for the app's backend (the server behind Session.SERVER_URL), for tests and local runs.
// It serves the REST paths and the WebSocket that pl.selrobex.data.Api and the realtime client use,
// written from the app's callers, and does the real work in memory: accounts and bearer tokens,
// families with roles and invites, groups and direct threads, messages and media, SOS, location
// sharing and history, trips, zones and push devices. Nothing is persisted. Errors are
// {"error": "<code>"} with the codes that ui/Util.kt errorText knows. Every change is pushed to the
// connected members concerned as one JSON text frame per app RtEvent variant.
// Plumbing is okhttp's MockWebServer; the rules live in Backend.kt.
package backend

import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString.Companion.encodeUtf8

class BackendServer : Closeable {
    private val server = MockWebServer()
    private val lock = Any()
    private val sockets = HashMap<String, MutableSet<WebSocket>>()   // userId -> open sockets
    private val backend = Backend(::push)

    /** Root of the API, without a trailing slash. */
    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0): BackendServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    override fun close() {
        synchronized(lock) {
            sockets.values.flatten().forEach { it.close(1001, "server closing") }
            sockets.clear()
        }
        server.shutdown()
    }

    private fun handle(req: RecordedRequest): MockResponse {
        // MockWebServer keeps every request for takeRequest(); drop them so uploads don't pile up.
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        return try {
            synchronized(lock) {
                when (val out = backend.handle(Call(req, req.requestUrl ?: bad()))) {
                    is Blob -> MockResponse().setHeader("Content-Type", out.type).setBody(Buffer().write(out.bytes))
                    is Upgrade -> MockResponse().withWebSocketUpgrade(listener(out.userId))
                    else -> json(200, out as JsonElement)
                }
            }
        } catch (e: ApiError) {
            json(e.status, obj("error" to e.code))
        } catch (e: Exception) {
            json(500, obj("error" to "internal"))
        }
    }

    private fun json(status: Int, body: JsonElement) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun listener(userId: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) { sockets.getOrPut(userId) { mutableSetOf() } += webSocket }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
        private fun drop(webSocket: WebSocket) = synchronized(lock) { sockets[userId]?.remove(webSocket); Unit }
    }

    /** Sends [event] to every open socket of [userIds]; called under [lock]. */
    private fun push(userIds: Collection<String>, event: JsonObject) {
        val text = event.toString()
        userIds.toSet().forEach { id -> sockets[id]?.forEach { it.send(text) } }
    }

    private companion object {
        // MockWebServer logs each request at INFO; keep the logger referenced so the level holds.
        val quiet: Logger = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
    }
}

/** Runs the backend on args[0] (default 8080) until the process is killed. */
fun main(args: Array<String>) {
    val server = BackendServer().start(args.firstOrNull()?.toInt() ?: 8080)
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    println(server.url)
    Thread.currentThread().join()
}

/** A failure the client sees as {"error": code} with HTTP [status]. */
internal class ApiError(val status: Int, val code: String) : Exception(code)

internal fun fail(status: Int, code: String): Nothing = throw ApiError(status, code)
internal fun bad(): Nothing = fail(400, "invalid_input")

/** Handler result that upgrades the request to the user's WebSocket. */
internal class Upgrade(val userId: String)

/** One request as the handlers see it. */
internal class Call(val req: RecordedRequest, url: HttpUrl) {
    val method: String = req.method ?: "GET"
    val seg: List<String> = url.pathSegments.filter { it.isNotEmpty() }
    private val queryOf = url::queryParameter
    val p = ArrayList<String>()          // values of the route's "*" segments
    lateinit var me: User

    fun query(name: String): String? = queryOf(name)

    val body: JsonObject by lazy {
        runCatching { Json.parseToJsonElement(req.body.clone().readUtf8()).jsonObject }.getOrElse { bad() }
    }

    /**
     * The multipart/form-data part named "file", if its content type starts with [typePrefix] and
     * it holds at most [maxBytes] bytes. Parsed in one pass over the body.
     */
    fun file(typePrefix: String, maxBytes: Long): Blob {
        val type = req.getHeader("Content-Type")?.toMediaTypeOrNull()
        val boundary = type?.takeIf { it.type == "multipart" }?.parameter("boundary") ?: bad()
        val data = req.body.clone().readByteString()
        val next = "\r\n--$boundary".encodeUtf8()
        var pos = data.indexOf("--$boundary".encodeUtf8()).takeIf { it >= 0 } ?: bad()
        pos += boundary.length + 2
        while (!data.rangeEquals(pos, "--".encodeUtf8(), 0, 2)) {          // "--" closes the body
            val headEnd = data.indexOf("\r\n\r\n".encodeUtf8(), pos).takeIf { it >= 0 } ?: bad()
            val headers = data.substring(pos + 2, maxOf(pos + 2, headEnd)).utf8().split("\r\n").associate {
                it.substringBefore(':').trim().lowercase() to it.substringAfter(':', "").trim()
            }
            val end = data.indexOf(next, headEnd + 4).takeIf { it >= 0 } ?: bad()
            if (fileName.containsMatchIn(headers["content-disposition"].orEmpty())) {
                val mime = headers["content-type"]?.substringBefore(';')?.trim()?.lowercase().orEmpty()
                if (!mime.startsWith(typePrefix)) fail(415, "unsupported_type")
                if (end - headEnd - 4 > maxBytes) fail(413, "file_too_large")
                if (end == headEnd + 4) bad()
                return Blob(data.substring(headEnd + 4, end).toByteArray(), mime)
            }
            pos = end + next.size
        }
        bad()
    }

    private companion object {
        val fileName = Regex("""(^|;)\s*name="file"(;|$)""")
    }
}

// --- JSON in and out ---

/** JSON for plain values, maps, lists and JsonElements; null becomes JSON null. */
internal fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map(::j))
    else -> error("no JSON for ${v::class}")
}

internal fun obj(vararg kv: Pair<String, Any?>) = JsonObject(kv.associate { it.first to j(it.second) })

private fun JsonObject.prim(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }
private fun <T> JsonObject.num(k: String, read: (JsonPrimitive) -> T?): T? =
    prim(k)?.let { p -> (if (p.isString) null else read(p)) ?: bad() }
internal fun JsonObject.optStr(k: String): String? = prim(k)?.let { if (it.isString) it.content else bad() }
internal fun JsonObject.str(k: String): String = optStr(k) ?: bad()
internal fun JsonObject.optDbl(k: String): Double? = num(k) { it.doubleOrNull }
internal fun JsonObject.dbl(k: String): Double = optDbl(k) ?: bad()
internal fun JsonObject.optInt(k: String): Int? = num(k) { it.intOrNull }
internal fun JsonObject.optLong(k: String): Long? = num(k) { it.longOrNull }
internal fun JsonObject.optBool(k: String): Boolean? = num(k) { it.booleanOrNull }
internal fun JsonObject.bool(k: String): Boolean = optBool(k) ?: bad()
internal fun JsonObject.strList(k: String): List<String> =
    (this[k] as? JsonArray)?.map { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content ?: bad() } ?: bad()
