/*
 * Holds the state of one chat screen: its messages, family and group info, live trips, and busy
 * and error flags, each exposed read-only as a StateFlow. On creation it loads group info and then
 * message history, listens to realtime events for this chat, and polls trips. Sent messages come
 * back from app.api and go through add, as realtime messages do, so the list stays free of
 * duplicate ids and sorted by createdAt. Membership changes re-run loadInfo, and gone is set when
 * this chat's group disappears.
 */
package pl.selrobex.ui

import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.selrobex.JestemApp
import pl.selrobex.data.ChatRef
import pl.selrobex.data.Family
import pl.selrobex.data.Group
import pl.selrobex.data.Message
import pl.selrobex.data.MessageKind
import pl.selrobex.data.TripLive
import java.io.File

class ChatViewModel(val app: JestemApp, val chat: ChatRef) : ViewModel() {
    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages = _messages.asStateFlow()
    private val _family = MutableStateFlow<Family?>(null)
    val family = _family.asStateFlow()
    private val _group = MutableStateFlow<Group?>(null)
    val group = _group.asStateFlow()
    /**
     * Set when the family's groups no longer contain this chat's group, or when the current user
     * removes themselves; load then skips fetching messages.
     */
    private val _gone = MutableStateFlow(false)
    val gone = _gone.asStateFlow()
    /**
     * True while a media file is prepared or uploaded; each send clears it in a finally block.
     */
    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    private val _trips = MutableStateFlow<List<TripLive>>(emptyList())
    val trips = _trips.asStateFlow()

    init {
        viewModelScope.launch { load() }
        viewModelScope.launch {
            // Events for other chats are ignored, and a message already in the list, for example
            // one just added from sendText, is dropped by add's id check.
            app.realtime.events.collect(ChatEventCollector(this@ChatViewModel))
        }
        viewModelScope.launch {
            loadTrips()
            // Poll less often while there are no live trips
            while (true) { delay(if (_trips.value.isEmpty()) 120_000 else 30_000); loadTrips() }
        }
    }

    internal suspend fun loadTrips() {
        // A failed fetch is ignored and the previous trip list is kept.
        runCatching { app.api.trips(chat) }.onSuccess { _trips.value = it }
    }

    /**
     * Trips are reloaded whether or not ending succeeded.
     */
    fun endTrip() { viewModelScope.launch { attempt(::showError, EndTripAction.Request(app)); loadTrips() } }

    internal fun add(m: Message) = _messages.update {
        // With createdAt values 1 and 3 in the list, an incoming 2 gives 1, 2, 3; a repeated id
        // returns the list unchanged.
        if (it.any { n -> n.id == m.id }) it else (it + m).sortedBy { x -> x.createdAt }
    }

    internal suspend fun loadInfo() {
        // A null result keeps the family already shown.
        _family.value = attempt(::showError) { app.api.families().firstOrNull { it.id == chat.familyId } } ?: _family.value
        val gid = chat.groupId ?: return
        // A failed fetch returns early, so a network error never marks the chat as gone.
        val groups = attempt(::showError) { app.api.groups(chat.familyId) } ?: return
        val mine = groups.firstOrNull { it.id == gid }
        if (mine == null) _gone.value = true else _group.value = mine
    }

    internal suspend fun load() {
        loadInfo()
        if (_gone.value) return
        val msgs = attempt(::showError) { app.api.messages(chat) } ?: return
        // The merge keeps realtime messages that arrived during the fetch, and distinctBy keeps
        // the copy already in the list when ids repeat.
        _messages.update { cur ->
            (cur + msgs).distinctBy { it.id }.sortedBy { it.createdAt }
        }
    }

    fun renameGroup(name: String) {
        val id = chat.groupId ?: return
        viewModelScope.launch { attempt(::showError) { app.api.renameGroup(id, name) }?.let { _group.value = it } }
    }

    fun addMembers(userIds: List<String>) {
        val id = chat.groupId ?: return
        viewModelScope.launch { attempt(::showError) { app.api.addGroupMembers(id, userIds) }; loadInfo() }
    }

    fun removeMember(userId: String) {
        val id = chat.groupId ?: return
        viewModelScope.launch {
            // A null result stops here, leaving gone and the member info untouched.
            attempt(::showError) { app.api.removeGroupMember(id, userId) } ?: return@launch
            if (userId == app.session.userId) _gone.value = true else loadInfo()
        }
    }

    fun showError(text: String) { _error.value = text }
    fun clearError() { _error.value = null }

    fun sendText(text: String) { viewModelScope.launch { attempt(::showError) { app.api.sendText(chat, text) }?.let(::add) } }
    fun sendVideo(file: File) {
        viewModelScope.launch {
            _busy.value = true
            try {
                // Duration is read on the IO dispatcher and may be null when the file has no
                // readable metadata.
                val duration = withContext(Dispatchers.IO) { videoDurationMs(file) }
                attempt(::showError) { app.api.sendMedia(chat, file, "video/mp4", "Film", MessageKind.VIDEO, duration) }?.let(::add)
            } finally { file.delete(); _busy.value = false }
        }
    }
    fun sendVoice(file: File, durationMs: Long) {
        viewModelScope.launch {
            _busy.value = true
            try { attempt(::showError) { app.api.sendMedia(chat, file, "audio/mp4", "Nagranie głosowe", MessageKind.VOICE, durationMs) }?.let(::add) }
            finally { file.delete(); _busy.value = false }
        }
    }
    fun sendImage(uri: Uri) {
        viewModelScope.launch {
            _busy.value = true
            var file: File? = null
            try {
                file = prepareChatPhoto(app, uri)
                // return@launch still runs the finally block, which clears busy.
                if (file == null) { showError("Nie udało się odczytać zdjęcia"); return@launch }
                attempt(::showError) { app.api.sendMedia(chat, file, "image/jpeg", "Zdjęcie", MessageKind.IMAGE) }?.let(::add)
            } finally { file?.delete(); _busy.value = false }
        }
    }
    fun sendPicked(uri: Uri) {
        // An unknown type becomes an empty string, so the uri is handled as a video.
        val mime = app.contentResolver.getType(uri).orEmpty()
        if (mime.startsWith("image/")) { sendImage(uri); return }
        viewModelScope.launch {
            _busy.value = true
            val file = withContext(Dispatchers.IO) { copyPickedFile(this@ChatViewModel, uri) }
            // busy is cleared before sendVideo sets it again for the upload.
            _busy.value = false
            if (file == null) showError("Film jest za duży (najwyżej 45 MB) albo nie da się go odczytać")
            else sendVideo(file)
        }
    }
    internal fun videoDurationMs(file: File): Long? {
        val r = MediaMetadataRetriever()
        // Any exception while reading gives null, and the retriever is released either way.
        return try { r.setDataSource(file.absolutePath); r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() } catch (_: Exception) { null } finally { r.release() }
    }
}
