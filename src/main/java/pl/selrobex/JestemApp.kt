package pl.selrobex

import android.app.Application
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pl.selrobex.data.Api
import pl.selrobex.data.ChatRef
import pl.selrobex.data.Family
import pl.selrobex.data.Me
import pl.selrobex.data.Message
import pl.selrobex.data.RealtimeClient
import pl.selrobex.data.RtEvent
import pl.selrobex.data.Session
import pl.selrobex.location.LocationService
import pl.selrobex.push.Push

class JestemApp : Application() {
    lateinit var session: Session
        private set
    lateinit var api: Api
        private set
    lateinit var realtime: RealtimeClient
        private set
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the rest.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Klucz aktualnie otwartego czatu — dla niego nie pokazujemy powiadomień.
    @Volatile var openChatKey: String? = null

    // Id grup czatów bezpośrednich — dla nich powiadomienie nie dostaje dopisku "czat grupy".
    @Volatile var directGroupIds: Set<String> = emptySet()

    // Lokalne znaczniki "przeczytane" per czat; seenTick podbija się przy każdym oznaczeniu.
    private val seenPrefs by lazy { getSharedPreferences("seen", MODE_PRIVATE) }
    private val _seenTick = MutableStateFlow(0)
    val seenTick: StateFlow<Int> = _seenTick.asStateFlow()

    // Bez znacznika czatu liczy się timestamp pierwszego uruchomienia — starsze nie świecą na czerwono.
    private fun seenAt(chatKey: String): Long {
        // "_start" is written at the first launch (onCreate) and never changed afterwards.
        val start = seenPrefs.getLong("_start", 0L).takeIf { it > 0L }
            ?: System.currentTimeMillis().also { seenPrefs.edit().putLong("_start", it).apply() }
        return seenPrefs.getLong(chatKey, start)
    }

    fun markSeen(chatKey: String, at: Long = System.currentTimeMillis()) {
        // Marks only move forward: an older or equal timestamp is ignored, so seenTick changes
        // only on a real update.
        if (at <= seenPrefs.getLong(chatKey, 0)) return
        seenPrefs.edit().putLong(chatKey, at).apply()
        _seenTick.value += 1
    }
    fun isUnread(chatKey: String, last: Message?): Boolean {
        // Own messages never count as unread, and a chat with no last message has nothing unread.
        return last != null && last.senderId != session.userId && last.createdAt > seenAt(chatKey)
    }

    private val _me = MutableStateFlow<Me?>(null)
    val me: StateFlow<Me?> = _me.asStateFlow()
    private val _families = MutableStateFlow<List<Family>>(emptyList())
    val families: StateFlow<List<Family>> = _families.asStateFlow()

    override fun onCreate() {
        super.onCreate()
        session = Session(this)
        if (!seenPrefs.contains("_start")) seenPrefs.edit().putLong("_start", System.currentTimeMillis()).apply()
        api = Api(session)
        realtime = RealtimeClient(api, appScope)
        Notifier.createChannels(this)
        Push.init(this)

        // Wiadomości idą do powiadomień; zdarzenia dotyczące konta odświeżają stan.
        appScope.launch {
            // runCatching keeps a failed refresh from ending this collector.
            realtime.events.collect { ev ->
                when (ev) {
                    is RtEvent.NewMessage -> onMessage(ev.message)
                    is RtEvent.Connected, is RtEvent.MemberJoined ->
                        runCatching { refresh(startService = false) }
                    is RtEvent.TripChanged ->
                        if (ev.userId == session.userId) runCatching { refresh(startService = false) }
                    is RtEvent.SharingChanged ->
                        if (ev.userId == session.userId) runCatching { refresh(startService = false) }
                    else -> {}
                }
            }
        }

        if (session.isLoggedIn) onLoggedIn()
    }

    fun onLoggedIn() {
        session.hadAccount = true
        realtime.start()
        appScope.launch { runCatching { Push.register(this@JestemApp) } }
    }

    fun updateMe(user: Me) { _me.value = user }

    suspend fun refresh(startService: Boolean = true) {
        val user = api.me()
        val fams = api.families()
        _me.value = user
        _families.value = fams
        session.sharingLocked = user.sharingLocked
        // Read before tripTo is overwritten, so a changed trip name can be detected below.
        val wasTrip = session.tripTo
        session.tripTo = user.trip?.name
        session.sharingOn = user.sharing
        val wanted = user.sharing || user.trip != null
        session.sharingWanted = wanted
        if (!wanted) {
            LocationService.stop(this)
        } else if (startService || wasTrip != user.trip?.name) {
            LocationService.start(this)
        }
    }

    suspend fun setSharing(on: Boolean) {
        api.setSharing(on)
        // If me is not loaded yet, updated is null and no trip is assumed.
        val updated = _me.value?.copy(sharing = on)
        _me.value = updated
        session.sharingOn = on
        val wanted = on || updated?.trip != null
        session.sharingWanted = wanted
        if (wanted) LocationService.start(this) else LocationService.stop(this)
    }

    suspend fun startTrip(chat: ChatRef, name: String, lat: Double, lon: Double, radiusM: Int?) {
        val updated = api.startTrip(chat, name, lat, lon, radiusM)
        _me.value = updated
        session.tripTo = updated.trip?.name
        // An active trip needs location regardless of the sharing toggle.
        session.sharingWanted = true
        LocationService.start(this, true)
    }

    suspend fun endTrip() {
        val updated = api.endTrip()
        _me.value = updated
        session.tripTo = null
        // After the trip ends, location continues only if sharing is on.
        session.sharingWanted = updated.sharing
        if (updated.sharing) LocationService.start(this, true) else LocationService.stop(this)
    }

    private fun onMessage(m: Message) {
        if (m.senderId == session.userId) return
        val body = Notifier.preview(m)
        // Keys are "f:<familyId>" for the family chat and "g:<groupId>" for a group. They must
        // match openChatKey and the seen marks.
        val chatKey = if (m.groupId == null) "f:${m.familyId}" else "g:${m.groupId}"
        when {
            // SOS comes first, so it is shown even when that chat is open.
            m.type == "sos" ->
                Notifier.showSos(this, m.id, m.familyId, m.senderName, body, m.groupId)
            openChatKey == chatKey -> {} // użytkownik patrzy w ten czat — nie pluj powiadomieniem
            else -> {
                // czat grupy spoza directGroupIds dostaje dopisek; pozostałe — sam nadawca
                val title = if (m.groupId == null || m.groupId in directGroupIds) m.senderName
                            else "${m.senderName} · czat grupy"
                Notifier.showMessage(this, m.id, m.familyId, m.groupId, title, body)
            }
        }
    }

    fun logout() {
        // The token is captured before session.clear(), so unregister still has it after local
        // state is gone.
        val token = session.token
        realtime.stop()
        LocationService.stop(this)
        session.clear()
        _me.value = null
        _families.value = emptyList()
        if (token != null) appScope.launch { runCatching { Push.unregister(this@JestemApp, token) } }
    }
}

/**
 * Throws ClassCastException whenever the application object is not a JestemApp.
 */
val Context.app: JestemApp get() = applicationContext as JestemApp
