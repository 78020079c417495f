/*
 * Talks to the backend's JSON HTTP API through one OkHttp client and the shared appJson format.
 * Requests start from url and request, which read the session's base URL and token on every call,
 * and most finish in exec, which runs on the IO dispatcher and returns the response body as text.
 * get and send add JSON encoding and decoding on top, while uploads, deletes and a few other calls
 * build their requests directly. Failed responses become ApiException, except in avatarBytes and
 * mediaBytes, which return null.
 */
package pl.selrobex.data

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * ignoreUnknownKeys lets responses carry fields the data classes lack. With explicitNulls off,
 * null properties are left out when encoding, so register with a blank display name sends no
 * displayName key, and absent nullable fields decode as null.
 */
val appJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

class Api(private val session: Session) {

    private val jsonType = "application/json".toMediaType()
    /**
     * The five-minute write timeout bounds each write during large multipart uploads; pingInterval
     * applies to HTTP/2 and WebSocket connections made with this client.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.MINUTES)
        .pingInterval(25, TimeUnit.SECONDS)   // regularny ping podtrzymuje połączenie
        .build()

    // --- URL-e ---

    fun url(path: String, query: Map<String, String> = emptyMap()): HttpUrl {
        // Trimming both slashes keeps exactly one slash between base and path, so a base ending in
        // "/api/" with path "/media/42" yields ".../api/media/42". addPathSegments splits on
        // slashes and encodes each segment, and toHttpUrl throws if the base URL is malformed.
        val b = session.baseUrl.trimEnd('/').toHttpUrl().newBuilder()
            .addPathSegments(path.trimStart('/'))
        query.forEach { (k, v) -> b.addQueryParameter(k, v) }
        return b.build()
    }

    fun mediaUrl(mediaId: String) = url("media/$mediaId").toString()

    /**
     * Returns an unbuilt builder so callers pick the method; no Authorization header is added
     * while the session token is null.
     */
    private fun request(url: HttpUrl) = Request.Builder().url(url).apply {
        session.token?.let { header("Authorization", "Bearer $it") }
    }

    /** Wykonaj i zdekoduj; błędy HTTP → ApiException z polem "error". */
    private suspend inline fun <reified T> get(
        path: String, query: Map<String, String> = emptyMap(),
    ): T = appJson.decodeFromString<T>(exec(request(url(path, query)).get().build()))

    /**
     * Both type parameters are reified so encodeToString and decodeFromString can find serializers
     * for B and T; callers that ignore the response pass JsonElement as T, as setSharing does.
     */
    private suspend inline fun <reified B, reified T> send(
        method: String, path: String, body: B,
    ): T {
        val rb = appJson.encodeToString(body).toRequestBody(jsonType)
        return appJson.decodeFromString<T>(exec(request(url(path)).method(method, rb).build()))
    }

    // --- Auth ---

    suspend fun register(username: String, password: String, displayName: String): AuthResponse =
        send("POST", "auth/register",
            Credentials(username, password, displayName.trim().takeIf { it.isNotBlank() }))

    suspend fun login(username: String, password: String): AuthResponse =
        send("POST", "auth/login", Credentials(username, password))

    suspend fun me(): Me = get("me")

    suspend fun setSharing(enabled: Boolean) = send<_, JsonElement>("PUT", "me/sharing", SharingReq(enabled))

    /** Zmiana nazwy wyświetlanej; zwraca zaktualizowane własne dane. */
    suspend fun updateProfile(displayName: String): Me =
        send("PATCH", "me", ProfileReq(displayName.trim()))

    /** Ustaw/zmień zdjęcie profilowe; [jpeg] to plik JPEG. */
    suspend fun uploadAvatar(jpeg: File): Me {
        // The form part is always named "file" with filename avatar.jpg, whatever the local file
        // is called.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "avatar.jpg", jpeg.asRequestBody("image/jpeg".toMediaType()))
            .build()
        return appJson.decodeFromString<Me>(exec(request(url("me/avatar")).put(body).build()))
    }

    suspend fun deleteAvatar(): Me =
        appJson.decodeFromString<Me>(exec(request(url("me/avatar")).delete().build()))

    /** Bajty zdjęcia profilowego użytkownika (null gdy brak/błąd). */
    suspend fun avatarBytes(userId: String): ByteArray? = withContext(Dispatchers.IO) {
        // Unlike exec, an HTTP error gives null here, but a network failure from execute still
        // throws; use closes the response after the bytes are read.
        val resp = client.newCall(request(url("users/$userId/avatar")).get().build()).execute()
        resp.use { if (it.isSuccessful) it.body?.bytes() else null }
    }

    // --- Rodziny i zaproszenia ---

    suspend fun families(): List<Family> = get("families")
    suspend fun createFamily(name: String): Family = send("POST", "families", NameReq(name))

    suspend fun createInvite(familyId: String, role: String): Invite =
        send("POST", "families/$familyId/invites", RoleReq(role))

    /**
     * The code is trimmed and uppercased, so " ab12 " is sent as "AB12", and consent is always
     * sent as true.
     */
    suspend fun acceptInvite(code: String): Family =
        send("POST", "invites/accept", AcceptReq(code.trim().uppercase(), true))

    // --- Grupy ---

    suspend fun groups(familyId: String): List<Group> = get("families/$familyId/groups")
    suspend fun createGroup(familyId: String, name: String, memberIds: List<String>): Group =
        send("POST", "families/$familyId/groups", GroupReq(name, memberIds))
    suspend fun openDirect(familyId: String, userId: String): Group =
        send("POST", "families/$familyId/direct", UserIdReq(userId))
    suspend fun renameGroup(groupId: String, name: String): Group =
        send("PATCH", "groups/$groupId", NameReq(name))
    suspend fun addGroupMembers(groupId: String, userIds: List<String>): Group =
        send("POST", "groups/$groupId/members", UserIdsReq(userIds))
    /**
     * The response body is discarded; only exec's ApiException on failure reaches the caller.
     */
    suspend fun deleteGroup(groupId: String) {
        exec(request(url("groups/$groupId")).delete().build())
    }
    suspend fun createGroupInvite(groupId: String, role: String): Invite =
        send("POST", "groups/$groupId/invites", RoleReq(role))
    suspend fun removeGroupMember(groupId: String, userId: String) {
        exec(request(url("groups/$groupId/members/$userId")).delete().build())
    }

    // --- Wiadomości ---

    suspend fun messages(chat: ChatRef): List<Message> = get("${chat.apiPath}/messages")
    suspend fun sendText(chat: ChatRef, text: String): Message =
        send("POST", "${chat.apiPath}/messages", TextReq(text))

    // --- SOS ---

    suspend fun sos(familyId: String, lat: Double?, lon: Double?, battery: Int?, note: String?): SosResult =
        send("POST", "families/$familyId/sos", SosReq(lat, lon, battery, note))

    suspend fun sosContacts(): List<SosContact> = get("me/sos-contacts")

    suspend fun setSosContacts(userIds: List<String>): List<SosContact> =
        send("PUT", "me/sos-contacts", UserIdsReq(userIds))

    // --- Trip mode ---

    /** Rozpocznij podróż follow do czatu; zwraca zaktualizowane własne dane. */
    suspend fun startTrip(
        chat: ChatRef, name: String, lat: Double, lon: Double, radiusM: Int?,
    ): Me = send("PUT", "me/trip", TripReq(chat.familyId, chat.groupId, name, lat, lon, radiusM))

    suspend fun trips(chat: ChatRef): List<TripLive> = get("${chat.apiPath}/trips")

    suspend fun endTrip(): Me =
        appJson.decodeFromString<Me>(exec(request(url("me/trip")).delete().build()))

    // --- Media ---

    suspend fun uploadImage(chat: ChatRef, jpeg: File): Message =
        uploadMedia("${chat.apiPath}/images", jpeg, "image/jpeg", null)

    /** Pobiera bajty pliku multimediów (null gdy brak/błąd). */
    suspend fun mediaBytes(mediaId: String): ByteArray? = withContext(Dispatchers.IO) {
        // Same null-on-HTTP-error rule as avatarBytes.
        val resp = client.newCall(request(url("media/$mediaId")).get().build()).execute()
        resp.use { if (it.isSuccessful) it.body?.bytes() else null }
    }

    suspend fun uploadVideo(chat: ChatRef, file: File, durationMs: Long?): Message =
        uploadMedia("${chat.apiPath}/videos", file, "video/mp4", durationMs)

    suspend fun uploadVoice(chat: ChatRef, file: File, durationMs: Long?): Message =
        uploadMedia("${chat.apiPath}/voice", file, "audio/mp4", durationMs)

    /** Wysyła plik do czatu jako [kind]; [label] only describes it to the user and is not sent. */
    suspend fun sendMedia(
        chat: ChatRef, file: File, mime: String, label: String, kind: MessageKind, durationMs: Long? = null,
    ): Message = when (kind) {
        // This when is an expression, so it must cover every MessageKind. The image branch ignores
        // mime and durationMs, since uploadImage always sends image/jpeg with no duration.
        MessageKind.IMAGE -> uploadImage(chat, file)
        MessageKind.VIDEO -> uploadVideo(chat, file, durationMs)
        MessageKind.VOICE -> uploadVoice(chat, file, durationMs)
    }

    private suspend fun uploadMedia(path: String, file: File, mime: String, durationMs: Long?): Message {
        // The duration travels as a query parameter, not a form part: 12345 becomes
        // durationMs=12345, and null leaves the query empty.
        val qs = buildMap { if (durationMs != null) put("durationMs", durationMs.toString()) }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaType()))
            .build()
        return appJson.decodeFromString<Message>(exec(request(url(path, qs)).post(body).build()))
    }

    // --- Push devices ---

    suspend fun registerDevice(fcmToken: String) {
        // Built by hand rather than through send because no response body is decoded.
        val b = request(url("me/devices")).post(appJson.encodeToString(DeviceReq(fcmToken)).toRequestBody(jsonType)).build()
        exec(b)
    }

    /**
     * Uses the given authToken instead of the session token, so the device can be unregistered
     * even when the session token has changed or been cleared. The fcmToken goes in a JSON body on
     * the DELETE.
     */
    suspend fun unregisterDevice(fcmToken: String, authToken: String) {
        // jawnie podany token autoryzacji zamiast sesyjnego
        val b = Request.Builder().url(url("me/devices"))
            .header("Authorization", "Bearer $authToken")
            .delete(appJson.encodeToString(DeviceReq(fcmToken)).toRequestBody(jsonType)).build()
        exec(b)
    }

    // --- Tracker GPS ---

    suspend fun postLocations(points: List<LocationPoint>): JsonElement =
        send("POST", "location", LocationBatch(points))

    suspend fun latestLocations(familyId: String): List<MemberLocation> =
        get("families/$familyId/locations/latest")

    // --- Strefy (geofences) ---

    suspend fun myZones(): List<Zone> = get("me/zones")

    suspend fun familyZones(familyId: String): List<Zone> = get("families/$familyId/zones")

    suspend fun createZone(zone: ZoneReq): Zone = send("POST", "me/zones", zone)

    suspend fun updateZone(zoneId: String, zone: ZoneReq): Zone =
        send("PATCH", "me/zones/$zoneId", zone)

    /** Ślad ruchu członka rodziny między [since] a [until]. */
    suspend fun locationHistory(
        familyId: String, userId: String, since: Long, until: Long,
    ): List<LocationPoint> = get(
        "families/$familyId/locations/$userId/history",
        mapOf("since" to since.toString(), "until" to until.toString(), "limit" to "5000"),
    )

    /** Zarządzanie audience lokalizacji. */
    suspend fun locationAudience(): List<AudienceEntry> = get("me/location-audience")

    suspend fun setLocationAllowed(userId: String, allowed: Boolean): AudienceEntry =
        send("PUT", "me/location-audience/$userId", AllowedReq(allowed))

    suspend fun deleteZone(zoneId: String) {
        exec(request(url("me/zones/$zoneId")).delete().build())
    }

    /**
     * The body is read fully and the response closed before the status is checked, so the raw text
     * is still available for the error. A 403 with {"error":"forbidden"} throws ApiException(403,
     * "forbidden"); a missing body yields an empty string.
     */
    private suspend fun exec(req: Request) = withContext(Dispatchers.IO) {
        val resp = client.newCall(req).execute()
        val raw = resp.use { it.body?.string().orEmpty() }
        if (!resp.isSuccessful) {
            // runCatching turns a non-JSON body, a non-object body or a non-primitive error field
            // into a null message instead of a second exception.
            val msg = runCatching { appJson.parseToJsonElement(raw).jsonObject["error"]?.jsonPrimitive?.content }.getOrNull()
            throw ApiException(resp.code, msg)
        }
        raw
    }

    // --- Ticket do WebSocketa ---

    suspend fun wsTicket(): String {
        // OkHttp needs a body for POST, so an empty one with no content type is sent.
        val b = request(url("ws-ticket")).post(ByteArray(0).toRequestBody(null)).build()
        val raw = exec(b)
        // Only the ticket field of the response is kept.
        return appJson.decodeFromString<TicketResp>(raw).ticket
    }
}
