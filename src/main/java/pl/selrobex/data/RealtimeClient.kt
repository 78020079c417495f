/*
 * Keeps one WebSocket at a time open for a started client and republishes each recognised server
 * message as an RtEvent on a shared flow. start launches a single loop in the given scope: it
 * fetches a ticket, opens the socket, then suspends on a one-slot channel until the listener
 * reports a close or a failure, waits, and tries again. The listener callbacks and the loop share
 * the pause variable and that channel. stop cancels the loop and closes the current socket.
 */
package pl.selrobex.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocket zdarzeń na żywo: bilet z [Api.wsTicket], potem `ws?ticket=`. Every (re)connect emits
 * [RtEvent.Connected]; after a drop it reconnects with a growing pause, until [stop].
 */
class RealtimeClient(private val api: Api, private val scope: CoroutineScope) {
    /**
     * tryEmit is called from the socket's callback threads, so it must not suspend; the 64 extra
     * slots absorb bursts while collectors lag. When there is no collector, events are not kept,
     * since nothing is replayed.
     */
    private val _events = MutableSharedFlow<RtEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<RtEvent> = _events.asSharedFlow()

    private var job: Job? = null
    /**
     * Written by the loop coroutine and read by stop, which may run on another thread.
     */
    @Volatile private var socket: WebSocket? = null

    @Synchronized fun start() {
        // A second start while the loop runs does nothing. After stop the job is null, so the next
        // start launches a fresh loop.
        if (job?.isActive == true) return
        job = scope.launch {
            var pause = 1_000L
            while (true) {
                // A new channel for each attempt. Capacity 1 lets trySend from onClosed or
                // onFailure return at once, and the first signal is kept for receive.
                val closed = Channel<Unit>(1)
                // Failures from the ticket call, building the URL or opening the socket all end up
                // in the delay below, so they count as a dropped connection.
                runCatching {
                    val ticket = api.wsTicket()
                    val req = Request.Builder().url(api.url("ws", mapOf("ticket" to ticket))).build()
                    socket = api.client.newWebSocket(req, object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            // A successful open resets the backoff, so the next drop waits only 1
                            // s.
                            pause = 1_000L
                            _events.tryEmit(RtEvent.Connected)
                        }
                        override fun onMessage(webSocket: WebSocket, text: String) {
                            // Messages that fail to parse and messages of unknown type (parse
                            // returns null) are both ignored, and the socket stays open.
                            runCatching { parse(text) }.getOrNull()?.let { _events.tryEmit(it) }
                        }
                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            // Answering the server's close with a normal 1000 close completes the
                            // handshake, so onClosed fires and the loop can go on.
                            webSocket.close(1000, null)
                        }
                        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                            closed.trySend(Unit)
                        }
                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                            closed.trySend(Unit)
                        }
                    })
                    // Suspends until this socket closes or fails.
                    closed.receive()
                }
                // Consecutive attempts that never open wait 1, 2, 4, 8, 16, then 30 s (32 capped),
                // and 30 s from then on.
                delay(pause)
                pause = (pause * 2).coerceAtMost(30_000L)
            }
        }
    }

    @Synchronized fun stop() {
        // Cancelling ends the loop wherever it is suspended. The socket's own close signal then
        // goes to a channel nobody reads.
        job?.cancel()
        job = null
        socket?.close(1000, null)
        socket = null
    }

    /**
     * For a known type, a required field that is missing hits a !! and throws. onMessage catches
     * that, so the message is dropped. In a trip event, groupId alone may be absent.
     */
    private fun parse(text: String): RtEvent? {
        val o = appJson.parseToJsonElement(text).jsonObject
        fun str(k: String) = o[k]?.jsonPrimitive?.contentOrNull
        return when (str("type")) {
            "location" -> RtEvent.LocationUpdate(str("userId")!!, appJson.decodeFromJsonElement(LocationPoint.serializer(), o["location"]!!))
            "sharing" -> RtEvent.SharingChanged(str("userId")!!, o["enabled"]!!.jsonPrimitive.boolean)
            "groups" -> RtEvent.GroupsChanged(str("familyId")!!)
            "message" -> RtEvent.NewMessage(appJson.decodeFromJsonElement(Message.serializer(), o["message"]!!))
            "trip" -> RtEvent.TripChanged(str("familyId")!!, str("groupId"), str("userId")!!)
            "zones" -> RtEvent.ZonesChanged(str("userId")!!)
            "profile" -> RtEvent.ProfileChanged(str("userId")!!)
            "member_joined" -> RtEvent.MemberJoined(str("familyId")!!)
            else -> null
        }
    }
}
