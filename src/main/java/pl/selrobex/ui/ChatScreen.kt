/*
 * Shows one conversation (family, group or two-person chat) and sends text, picked media, camera
 * photos, videos and voice notes through a per-chat ChatViewModel, whose state flows drive what is
 * drawn. ChatScreen owns the UI state (typed input, open dialog, recording start time, pending
 * video path) and hands several of those MutableState holders to helper composables and to
 * startVoice, takePhoto and startRecording, which write back into them. Camera photos and videos
 * are written to files in the cache directory, exposed through a FileProvider URI, and forwarded
 * to the model from activity-result callbacks. While the screen is resumed it registers itself as
 * the open chat and marks messages as seen, and leaving the composition cancels recording and
 * releases the voice player.
 */
package pl.selrobex.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.io.File
import kotlinx.coroutines.delay
import pl.selrobex.app
import pl.selrobex.data.ChatRef
import pl.selrobex.data.Group
import pl.selrobex.data.Member
import pl.selrobex.data.Message

/** Pojedyncza konwersacja: rodzina, grupa albo rozmowa dwóch osób. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(chat: ChatRef, onBack: () -> Unit) {
    val context = LocalContext.current
    val app = context.app
    // The ViewModel key includes chat.key, so every conversation gets its own ChatViewModel
    // instance, built by the factory from the captured app and chat.
    val model: ChatViewModel = viewModel(
        key = "chat-${chat.key}",
        factory = viewModelFactory { initializer { ChatViewModel(app, chat) } }
    )
    val messages by model.messages.collectAsStateWithLifecycle()
    val family by model.family.collectAsStateWithLifecycle()
    val group by model.group.collectAsStateWithLifecycle()
    val gone by model.gone.collectAsStateWithLifecycle()
    val busy by model.busy.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    val trips by model.trips.collectAsStateWithLifecycle()
    // rememberSaveable keeps the map toggle across configuration changes, unlike the plain
    // remember states below, which reset when the activity is recreated.
    var showMap by rememberSaveable { mutableStateOf(true) }
    val snackbar = remember { SnackbarHostState() }
    var input by rememberSaveable { mutableStateOf("") }
    // Kept as a MutableState object, not only a delegated var, so message items can set it to open
    // the video player dialog.
    val playingMediaIdState = remember { mutableStateOf<String?>(null) }
    var playingMediaId by playingMediaIdState
    // Selects which group dialog is shown at the bottom of ChatScreen; null means none, and the
    // top bar writes into this state object directly.
    val groupDialogState = remember { mutableStateOf<GroupDialog?>(null) }
    var groupDialog by groupDialogState

    val isGroup = chat.groupId != null
    val direct = group?.direct == true
    // The other participant is found by passing the current user id to group.peerId and matching
    // the result against family members; it stays null until both group and family are loaded or
    // when no member matches.
    val peer = group?.peerId(app.session.userId.orEmpty())?.let { id ->
        family?.members?.firstOrNull { it.userId == id }
    }
    // Order matters: a direct chat is also a group, so the direct check must come first; each
    // branch falls back to a fixed label while data is still null.
    val title = when {
        direct -> peer?.displayName ?: "Rozmowa"
        isGroup -> group?.name ?: "Grupa"
        else -> family?.name ?: "Rodzina"
    }
    // For a group, family members are filtered to the group's memberIds; for the family chat
    // everyone is shown. Example: 5 family members and a group listing 3 of their ids give an
    // audience of 3.
    val audience: List<Member> = (family?.members ?: emptyList()).let { all ->
        if (isGroup) {
            val ids = group?.memberIds ?: emptyList()
            all.filter { it.userId in ids }
        } else all
    }

    // Keyed on gone, so this only reruns when the flag changes; once the model reports the chat
    // gone, the screen navigates back.
    LaunchedEffect(gone) { if (gone) onBack() }

    // Saveable because launching the camera app can recreate the activity, and the result callback
    // needs this path to find the recorded file.
    val pendingVideoPath = rememberSaveable { mutableStateOf<String?>(null) }
    var pendingVideo by pendingVideoPath
    val listState: LazyListState = rememberLazyListState()
    // Remembered so recompositions reuse one recorder and one player; both are cleaned up by the
    // DisposableEffect below.
    val recorder: VoiceRecorder = remember { VoiceRecorder(context) }
    val player = remember { VoicePlayer(context, app.session.token.orEmpty()) }
    val recordingSinceState = remember { mutableStateOf<Long?>(null) }
    var recordingSince by recordingSinceState
    var elapsed by remember { mutableLongStateOf(0L) }

    // Granting permission does not start recording; the callback only shows a hint asking the user
    // to choose the voice option again, or explains that recording is impossible without the
    // microphone.
    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        model.showError(
            if (granted) "Gotowe – wybierz jeszcze raz „Wiadomość głosowa”"
            else "Bez dostępu do mikrofonu nie nagrasz wiadomości"
        )
    }

    // Keyed on Unit, so this runs once per entry into composition and its onDispose runs only when
    // the screen leaves.
    DisposableEffect(Unit) {
        onDispose {                    // zamknięcie ekranu przerywa nagrywanie i zwalnia odtwarzacz
            recorder.cancel()
            player.release()
        }
    }

    // The effect restarts whenever recordingSince changes, cancelling the previous loop; a null
    // value returns at once, which stops the ticker after stop or cancel.
    LaunchedEffect(recordingSince) {
        val since = recordingSince ?: return@LaunchedEffect
        while (true) {
            // Elapsed time is recomputed from the start timestamp every 250 ms. Example: start at
            // 10000, now 12600 gives 2600 ms for formatDuration.
            elapsed = System.currentTimeMillis() - since
            delay(250)
        }
    }

    // Filmik nagrywany do pliku w cache; ścieżka przeżywa powrót z aplikacji aparatu.
    val recordVideo = rememberLauncherForActivityResult(RecordVideo()) { saved ->
        val file = pendingVideo?.let { File(it) }
        // The pending path is cleared before any checks, so a stale path is never reused by a
        // later recording.
        pendingVideo = null
        if (file == null) return@rememberLauncherForActivityResult
        // A file is sent only if the camera reported success and actually wrote bytes; otherwise
        // the leftover cache file is deleted.
        if (saved && file.length() > 0L) model.sendVideo(file) else file.delete()
    }

    val showAttachState = remember { mutableStateOf(false) }
    var showAttach by showAttachState
    val viewingImageState = remember { mutableStateOf<String?>(null) }
    var viewingImage by viewingImageState

    // A cancelled picker yields a null URI, and nothing is sent.
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> uri?.let { model.sendPicked(it) } }

    // Aparat: zdjęcie zapisywane do cache i wysyłane po zrobieniu.
    val photoFile = remember { File(context.cacheDir, "photos/chat-camera.jpg") }
    val photoUri: Uri = remember {
        // The authority is packageName plus ".files", the same string startRecording uses for
        // video files.
        FileProvider.getUriForFile(context, context.packageName + ".files", photoFile)
    }
    // Only a successful capture is sent; the URI still points at photoFile, which the camera app
    // has just written.
    val takePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { saved -> if (saved) model.sendImage(photoUri) }

    // Otwarta rozmowa oznacza nowe wiadomości jako przeczytane.
    LifecycleResumeEffect(chat.key) {
        // Runs on every resume, so returning to the screen marks incoming messages as seen again.
        app.openChatKey = chat.key
        app.markSeen(chat.key)
        // Cleared only if this chat still holds the key, so a different chat that has since
        // claimed openChatKey is left alone.
        onPauseOrDispose { if (app.openChatKey == chat.key) app.openChatKey = null }
    }
    val lastMessageId = messages.lastOrNull()?.id
    // Keyed on the newest message id, so each new message re-marks the chat as seen.
    LaunchedEffect(lastMessageId) {
        messages.lastOrNull()?.let {
            // Uses the later of the device clock and the message timestamp, so a message stamped
            // ahead of local time still counts as seen. Example: createdAt 2 s in the future wins
            // over now.
            app.markSeen(chat.key, maxOf(System.currentTimeMillis(), it.createdAt))
        }
    }

    // Keyed on the count, so the list scrolls to the bottom whenever messages are added or
    // removed.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }
    LaunchedEffect(error) {
        // showSnackbar suspends until the snackbar is dismissed, so clearError runs afterwards;
        // resetting to null lets the same text show again if it recurs.
        error?.let { snackbar.showSnackbar(it); model.clearError() }
    }

    fun stopVoice() {
        // Clearing the start time first stops the ticker and switches the bottom bar back to the
        // input row, even when the recording is rejected.
        recordingSince = null
        // A null result means the recording was too short; otherwise both parts of the returned
        // pair go straight to sendVoice.
        val result = recorder.stop()
        if (result == null) model.showError("Nagranie jest za krótkie")
        else model.sendVoice(result.first, result.second)
    }

    fun cancelVoice() {
        // Discards the recording without sending and returns the bar to text input.
        recorder.cancel()
        recordingSince = null
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ChatTopBarTitle(isGroup, direct, groupDialogState, peer, title, chat, audience)() },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Wstecz")
                    }
                },
                actions = { TopAppBarGroupInfoAction(isGroup, direct, groupDialogState) }
            )
        },
        bottomBar = {
            Row(
                Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The bar has two modes: while a recording runs it shows cancel, a live timer and
                // send; otherwise it shows attach, the text field and send.
                if (recordingSince != null) {
                    TextButton(onClick = { cancelVoice() }) { Text("Anuluj") }
                    Text(
                        "🔴 Nagrywanie ${formatDuration(elapsed)}",
                        Modifier.weight(1f).padding(horizontal = 8.dp),
                        color = MaterialTheme.colorScheme.error
                    )
                    IconButton(onClick = { stopVoice() }) {
                        Icon(Icons.AutoMirrored.Filled.Send, "Wyślij nagranie")
                    }
                } else {
                    Box {
                        // Attachments are disabled while the model is busy, so a new upload cannot
                        // start during another.
                        IconButton(onClick = { showAttach = true }, enabled = !busy) {
                            Icon(Icons.Filled.AttachFile, "Załącz")
                        }
                        DropdownMenu(expanded = showAttach, onDismissRequest = { showAttach = false }) {
                            // Receives the launchers and state holders so menu items can close the
                            // menu, store the pending video path and set the recording start time.
                            AttachMenuContent(
                                pickMedia, photoFile, takePicture, photoUri, model, context, pendingVideoPath,
                                recordVideo, micPermission, player, recorder, showAttachState, recordingSinceState
                            )
                        }
                    }
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it },
                        Modifier.weight(1f),
                        placeholder = { Text("Wiadomość…") },
                        shape = RoundedCornerShape(20.dp),
                        maxLines = 4
                    )
                    // Text is trimmed before sending and the field is cleared; the button is
                    // disabled for blank input, so whitespace-only messages are never sent.
                    IconButton(
                        onClick = { model.sendText(input.trim()); input = "" },
                        enabled = input.isNotBlank()
                    ) { Icon(Icons.AutoMirrored.Filled.Send, "Wyślij") }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

            // Panel trwających wycieczek.
            if (trips.isNotEmpty()) {
                // With the map shown, the trip panel takes weight 0.45 against the list's 0.55;
                // hidden, it keeps its own height and the list, then the only weighted child,
                // fills the rest.
                TripPanel(
                    trips,
                    app.session.userId,
                    showMap,
                    { showMap = !showMap },
                    EndTripAction(model),
                    if (showMap) Modifier.fillMaxWidth().weight(0.45f) else Modifier.fillMaxWidth()
                )
            }

            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(0.55f).padding(horizontal = 8.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Items are keyed by message id so rows keep their identity as messages arrive;
                // LazyColumn requires these keys to be unique.
                items(messages.size, key = { messages[it].id }) { i ->
                    MessageItemContent(messages, app, player, context, viewingImageState, playingMediaIdState)(this, i)
                }
            }
        }
    }

    // Set by message items when a photo is tapped; the viewer clears it on dismiss.
    viewingImage?.let { ImageViewer(mediaId = it, onDismiss = { viewingImage = null }) }

    when (groupDialog) {
        // The info dialog appears only when the group is loaded and a user id exists; otherwise
        // the Info state renders nothing.
        GroupDialog.Info -> group?.let { g -> app.session.userId?.let { me ->
            GroupInfoDialog(
                group = g,
                members = audience,
                myId = me,
                onRename = { groupDialog = GroupDialog.Rename },
                onAdd = { groupDialog = GroupDialog.Add },
                onRemove = { id -> groupDialog = null; model.removeMember(id) },
                onDismiss = { groupDialog = null }
            )
        } }
        GroupDialog.Rename -> TextInputDialog(
            "Zmień nazwę grupy", "Nazwa", group?.name.orEmpty(), "Zapisz",
            { groupDialog = null },
            { name -> groupDialog = null; model.renameGroup(name) }
        )
        // The add picker offers only family members not already in the group; the chosen ids go to
        // addMembers.
        GroupDialog.Add -> MemberPickerDialog(
            "Dodaj do grupy",
            (family?.members ?: emptyList()).filter { it.userId !in (group?.memberIds ?: emptyList()) },
            false, "Dodaj",
            { groupDialog = null },
            { _, ids -> groupDialog = null; model.addMembers(ids) }
        )
        null -> Unit
    }

    // Non-null while a video plays; the dialog streams from the API media URL with the session
    // token and clears the id on close.
    playingMediaId?.let { id ->
        VideoPlayerDialog(
            app.api.mediaUrl(id),
            app.session.token.orEmpty(),
            { playingMediaId = null }
        )
    }
}

/** Okno grupy: nazwa, członkowie i wyjście z grupy. */
@Composable
private fun GroupInfoDialog(
    group: Group,
    members: List<Member>,
    myId: String,
    onRename: () -> Unit,
    onAdd: () -> Unit,
    onRemove: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Counts only the members passed in; with one or none left, the leave confirmation warns that
    // the group and its messages will be deleted.
    val isLast = members.size <= 1
    val amCreator = group.createdBy == myId
    val confirmLeaveState = remember { mutableStateOf(false) }
    var confirmLeave by confirmLeaveState

    // The info dialog stays open under the confirmation; confirmLeaveState is handed to the
    // content so its leave button can raise the confirmation.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Gotowe") } },
        title = { Text(group.name) },
        text = { GroupInfoContent(members, myId, group, amCreator, onRemove, onAdd, onRename, confirmLeaveState)() }
    )

    if (confirmLeave) {
        // Confirming leave passes the user's own id to onRemove, the same path used for removing
        // other members.
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            title = { Text("Opuścić grupę?") },
            text = {
                Text(
                    if (isLast) "Jesteś ostatnią osobą w grupie: grupa zostanie usunięta razem z wiadomościami."
                    else "Nie zobaczysz już wiadomości z tej grupy, dopóki ktoś Cię nie doda."
                )
            },
            confirmButton = {
                TextButton(onClick = { confirmLeave = false; onRemove(myId) },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) { Text("Wyjdź") }
            },
            dismissButton = { TextButton(onClick = { confirmLeave = false }) { Text("Anuluj") } }
        )
    }
}

/**
 * Draws one chat bubble: SOS colouring overrides the mine/other colours, own messages align right,
 * and only others' messages show the sender name.
 */
@Composable
internal fun MessageBubble(
    m: Message,
    mine: Boolean,
    playing: Boolean,
    onPlay: () -> Unit,
    onShowPlace: () -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    val background = when {
        m.type == "sos" -> scheme.errorContainer
        mine -> scheme.primaryContainer
        else -> scheme.surfaceVariant
    }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Surface(shape = RoundedCornerShape(16.dp), color = background, modifier = Modifier.widthIn(max = 300.dp)) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                if (!mine) Text(m.senderName, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                // Message types are matched as plain strings; any unknown type falls back to
                // showing the body text, empty if none.
                when (m.type) {
                    "sos" -> {
                        Text("🚨 SOS", fontWeight = FontWeight.Bold, color = scheme.onErrorContainer)
                        m.body?.let { Text(it, color = scheme.onErrorContainer) }
                        // The battery suffix is added only when a battery level is present, e.g.
                        // 'wysłano 14:05 · bateria 37%'.
                        Text(
                            "wysłano ${formatTime(m.createdAt)}" +
                                (m.battery?.let { " · bateria $it%" } ?: ""),
                            style = MaterialTheme.typography.bodySmall,
                            color = scheme.onErrorContainer
                        )
                        // The map button needs both coordinates; if either is missing, a
                        // no-location note is shown instead.
                        if (m.lat != null && m.lon != null) {
                            TextButton(onClick = onShowPlace) { Text("📍 Pokaż miejsce na mapie") }
                        } else Text("(bez lokalizacji)", style = MaterialTheme.typography.bodySmall)
                    }
                    "image" -> {
                        // For photos onPlay acts as the tap handler that opens the full-screen
                        // viewer.
                        m.mediaId?.let { ChatPhoto(it, onPlay) }
                        m.body?.let { Text(it) }
                    }
                    "video" -> {
                        TextButton(onClick = onPlay) { VideoButtonLabel(m)(this) }
                        m.body?.let { Text(it) }
                    }
                    "voice" -> {
                        TextButton(onClick = onPlay) { VoiceButtonLabel(m, playing)(this) }
                    }
                    else -> Text(m.body.orEmpty())
                }
                Text(
                    formatTime(m.createdAt),
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.align(Alignment.End)
                )
            }
        }
    }
}

/** Miniatura zdjęcia w dymku; kliknięcie ją powiększa. */
@Composable
private fun ChatPhoto(mediaId: String, onClick: () -> Unit) {
    val context = LocalContext.current
    val app = context.app
    // The initial value comes from the cache, so an already loaded photo shows at once; the loader
    // then replaces it and reruns if mediaId changes.
    val photo by produceState(ChatImages.cached(mediaId), mediaId) {
        value = ChatImages.load(app, mediaId)
    }
    val loaded = photo
    // A fixed-size placeholder is shown while no bitmap is available.
    if (loaded == null) {
        Box(Modifier.size(220.dp, 160.dp), contentAlignment = Alignment.Center) {
            Text("📷 …")
        }
    } else {
        Image(
            bitmap = loaded.asImageBitmap(),
            contentDescription = "Zdjęcie",
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .padding(vertical = 4.dp)
                .widthIn(max = 260.dp)
                .heightIn(max = 320.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClick = onClick)
        )
    }
}

/** Czarne tło, zdjęcie na cały ekran; kliknięcie zamyka podgląd. */
@Composable
private fun ImageViewer(mediaId: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val app = context.app
    val photo by produceState(ChatImages.cached(mediaId), mediaId) {
        value = ChatImages.load(app, mediaId)
    }
    // Turning off platform default width lets the dialog fill the whole screen; a tap anywhere
    // closes it, and nothing is drawn until the photo loads.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center
        ) {
            photo?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = "Zdjęcie",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}

/**
 * Without microphone permission this only requests it and returns; the grant callback in
 * ChatScreen shows a hint, so the user must start recording again.
 */
internal fun startVoice(
    context: Context,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    player: VoicePlayer,
    recorder: VoiceRecorder,
    model: ChatViewModel,
    recordingSince: MutableState<Long?>,
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        micPermission.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // Toggling the currently playing URL stops playback, so recording never overlaps a playing
    // voice note.
    player.playingUrl?.let { player.toggle(it) }   // nie nagrywamy nad odtwarzaniem
    // Setting the start time is what switches the bottom bar to recording mode and starts the
    // timer; it happens only if the recorder actually started.
    if (recorder.start()) recordingSince.value = System.currentTimeMillis()
    else model.showError("Nie udało się uruchomić nagrywania")
}

internal fun takePhoto(
    photoFile: File,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    photoUri: Uri,
    model: ChatViewModel,
) {
    // Creates the photos subfolder in cache, which must exist before the camera app writes through
    // the FileProvider URI.
    photoFile.parentFile?.mkdirs()
    try {
        takePicture.launch(photoUri)
    } catch (e: ActivityNotFoundException) {
        model.showError("Brak aplikacji aparatu")
    }
}

internal fun startRecording(
    context: Context,
    recordVideo: ManagedActivityResultLauncher<Uri, Boolean>,
    model: ChatViewModel,
    pendingVideo: MutableState<String?>,
) {
    val dir = File(context.cacheDir, "videos")
    dir.mkdirs()
    // A millisecond timestamp in the name gives each clip its own file, unlike the single reused
    // photo file.
    val file = File(dir, "clip-" + System.currentTimeMillis() + ".mp4")
    // Stored before launching, so the result callback in ChatScreen can find the file even after
    // activity recreation.
    pendingVideo.value = file.absolutePath
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
    try {
        recordVideo.launch(uri)
    } catch (e: ActivityNotFoundException) {
        // On launch failure the path is cleared, so no later result treats this clip as pending.
        pendingVideo.value = null
        model.showError("Brak aplikacji aparatu")
    }
}
