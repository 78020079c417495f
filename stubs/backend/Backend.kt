package backend

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The backend's rules and state. Every call comes in under one lock (BackendServer's), and
 * [push] sends a realtime event to the open sockets of the given users.
 */
internal class Backend(private val push: (Collection<String>, JsonObject) -> Unit) {
    private val users = HashMap<String, User>()
    private val byLogin = HashMap<String, User>()            // lower-cased username -> user
    private val tokens = HashMap<String, String>()           // bearer token -> userId
    private val tickets = HashMap<String, Pair<String, Long>>()  // ws ticket -> userId, expiry
    private val families = LinkedHashMap<String, Family>()
    private val groups = LinkedHashMap<String, Group>()
    private val messages = HashMap<String, MutableList<Message>>()  // Chat.key -> oldest first
    private val invites = HashMap<String, Invite>()
    private val zones = LinkedHashMap<String, Zone>()
    private val media = HashMap<String, Media>()
    private val random = SecureRandom()

    private class Route(spec: String, val public: Boolean, val run: Call.() -> Any) {
        val method = spec.substringBefore(' ')
        private val parts = spec.substringAfter(' ').split('/')
        fun matches(seg: List<String>) =
            seg.size == parts.size && parts.indices.all { parts[it] == "*" || parts[it] == seg[it] }
        fun params(seg: List<String>) = parts.indices.filter { parts[it] == "*" }.map { seg[it] }
    }

    private val routes = ArrayList<Route>()

    // Adds a route; "{chat}" stands for both the family chat and the group chat paths.
    private fun on(spec: String, public: Boolean = false, run: Call.() -> Any) {
        if ("{chat}" in spec) listOf("families/*", "groups/*").forEach { routes += Route(spec.replace("{chat}", it), public, run) }
        else routes += Route(spec, public, run)
    }

    init {
        on("POST auth/register", public = true) { register() }
        on("POST auth/login", public = true) { login() }
        on("GET ws", public = true) { openSocket() }
        on("POST ws-ticket") { newTicket() }
        on("GET me") { meJson(me) }
        on("PATCH me") { rename() }
        on("PUT me/avatar") { setAvatar(file("image/", 10L shl 20)) }
        on("DELETE me/avatar") { setAvatar(null) }
        on("GET users/*/avatar") { users[p[0]]?.avatar ?: fail(404, "not_found") }
        on("PUT me/sharing") { setSharing() }
        on("GET me/location-audience") { j(peersOf(me).map { audienceJson(me, it) }) }
        on("PUT me/location-audience/*") { setAllowed() }
        on("GET me/sos-contacts") { sosContacts(me) }
        on("PUT me/sos-contacts") { setSosContacts() }
        on("PUT me/trip") { startTrip() }
        on("DELETE me/trip") { endTrip(me); meJson(me) }
        on("GET me/zones") { j(zones.values.filter { it.userId == me.id }.map(::zoneJson)) }
        on("POST me/zones") { saveZone(null) }
        on("PATCH me/zones/*") { saveZone(zones[p[0]]?.takeIf { it.userId == me.id } ?: fail(404, "not_found")) }
        on("DELETE me/zones/*") { deleteZone() }
        on("POST me/devices") { me.devices += body.str("token"); ok }
        on("DELETE me/devices") { me.devices -= body.str("token"); ok }
        on("GET families") { j(familiesOf(me.id).map { familyJson(it, me.id) }) }
        on("POST families") { createFamily() }
        on("POST families/*/invites") { family(p[0]).let { newInvite(it, null) } }
        on("POST groups/*/invites") { group(p[0]).let { newInvite(families.getValue(it.familyId), notDirect(it)) } }
        on("POST invites/accept") { acceptInvite() }
        on("GET families/*/groups") { family(p[0]).let { f -> j(groups.values.filter { it.familyId == f.id && me.id in it.memberIds }.map(::groupJson)) } }
        on("POST families/*/groups") { createGroup() }
        on("POST families/*/direct") { openDirect() }
        on("PATCH groups/*") { renameGroup() }
        on("DELETE groups/*") { deleteGroup() }
        on("POST groups/*/members") { addMembers() }
        on("DELETE groups/*/members/*") { removeMember() }
        on("GET {chat}/messages") { j(messages[chat().key].orEmpty().map(::msgJson)) }
        on("POST {chat}/messages") { sendText() }
        on("POST {chat}/images") { upload("image", "image/", 15L shl 20) }
        on("POST {chat}/videos") { upload("video", "video/", 45L shl 20) }
        on("POST {chat}/voice") { upload("voice", "audio/", 10L shl 20) }
        on("GET {chat}/trips") { chatTrips() }
        on("GET media/*") { mediaFile() }
        on("POST families/*/sos") { sos() }
        on("POST location") { postLocations() }
        on("GET families/*/locations/latest") { latest() }
        on("GET families/*/locations/*/history") { history() }
        on("GET families/*/zones") { family(p[0]).let { f -> j(zones.values.filter { it.userId in f.roles }.map(::zoneJson)) } }
    }

    /** Routes [c] and runs its handler; the result is a JsonElement, a Blob or an Upgrade. */
    fun handle(c: Call): Any {
        val paths = routes.filter { it.matches(c.seg) }
        val route = paths.firstOrNull { it.method == c.method }
            ?: if (paths.isEmpty()) fail(404, "not_found") else fail(405, "method_not_allowed")
        c.p += route.params(c.seg)
        if (!route.public) {
            val token = c.req.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim()
            c.me = tokens[token]?.let(users::get) ?: fail(401, "unauthorized")
        }
        return route.run(c)
    }

    // --- helpers ---

    private val ok = obj("ok" to true)
    private fun now() = System.currentTimeMillis()
    private fun newId() = UUID.randomUUID().toString()
    private fun secret() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))
    private fun hash(salt: ByteArray, password: String) =
        MessageDigest.getInstance("SHA-256").run { update(salt); digest(password.toByteArray()) }
    private fun name(raw: String) = raw.trim().takeIf { it.length in 1..64 } ?: bad()

    private fun familiesOf(uid: String) = families.values.filter { uid in it.roles }
    /** Everyone who shares a family with [uid], [uid] included. */
    private fun circle(uid: String): Set<String> = familiesOf(uid).flatMapTo(linkedSetOf(uid)) { it.roles.keys }
    private fun peersOf(u: User) = (circle(u.id) - u.id).map(users::getValue)
    private fun isChild(u: User) = familiesOf(u.id).any { it.roles[u.id] == "child" }

    private fun Call.family(id: String): Family {
        val f = families[id] ?: fail(404, "not_found")
        if (me.id !in f.roles) fail(403, "not_family_member")
        return f
    }

    /** A group the caller belongs to; others are not_found (a group is seen only by its members). */
    private fun Call.group(id: String): Group = groups[id]?.takeIf { me.id in it.memberIds } ?: fail(404, "not_found")
    private fun notDirect(g: Group) = g.also { if (it.direct) fail(400, "direct_chat") }

    /** The chat of a "{chat}" route: families/{id} or groups/{id}. */
    private fun Call.chat(): Chat =
        if (seg[0] == "families") Chat(family(p[0]), null) else group(p[0]).let { Chat(families.getValue(it.familyId), it) }

    /**
     * Whether [viewer] may see [target]'s location in [f], after RoleDialog's role texts: a parent
     * sees the whole family, an adult sees parents and adults, a child sees only itself; and
     * never someone the target hides from (location audience).
     */
    private fun canSee(viewer: String, target: User, f: Family): Boolean = when {
        viewer == target.id -> true
        viewer in target.hiddenFrom || target.id !in f.roles -> false
        else -> when (f.roles[viewer]) { "parent" -> true; "adult" -> f.roles[target.id] != "child"; else -> false }
    }

    /** A child may not hide from a parent of one of its families. */
    private fun locked(owner: User, other: String) =
        familiesOf(owner.id).any { it.roles[owner.id] == "child" && it.roles[other] == "parent" }

    private fun event(to: Collection<String>, type: String, vararg kv: Pair<String, Any?>) =
        push(to, obj("type" to type, *kv))

    // --- JSON views (shapes of the app's data classes) ---

    private fun meJson(u: User) = obj(
        "id" to u.id, "username" to u.username, "displayName" to u.displayName, "avatarAt" to u.avatarAt,
        "sharing" to u.sharing, "sharingLocked" to isChild(u), "trip" to u.trip?.let(::tripJson),
    )
    private fun tripJson(t: Trip) = obj(
        "familyId" to t.familyId, "groupId" to t.groupId, "name" to t.name, "lat" to t.lat, "lon" to t.lon,
        "radiusM" to t.radiusM, "startedAt" to t.startedAt,
    )
    private fun memberJson(f: Family, u: User) = obj(
        "userId" to u.id, "displayName" to u.displayName, "role" to f.roles[u.id], "sharing" to u.sharing,
        "avatarAt" to u.avatarAt,
    )
    private fun familyJson(f: Family, viewer: String) = obj(
        "id" to f.id, "name" to f.name, "myRole" to f.roles[viewer],
        "members" to f.roles.keys.map { memberJson(f, users.getValue(it)) },
        "lastMessage" to messages[Chat(f, null).key]?.lastOrNull()?.let(::msgJson),
    )
    private fun groupJson(g: Group) = obj(
        "id" to g.id, "familyId" to g.familyId, "name" to g.name, "createdBy" to g.createdBy,
        "memberIds" to g.memberIds, "lastMessage" to messages["g:${g.id}"]?.lastOrNull()?.let(::msgJson),
        "direct" to g.direct,
    )
    private fun msgJson(m: Message) = obj(
        "id" to m.id, "familyId" to m.familyId, "groupId" to m.groupId, "senderId" to m.senderId,
        "senderName" to m.senderName, "type" to m.type, "body" to m.body, "mediaId" to m.mediaId,
        "durationMs" to m.durationMs, "lat" to m.lat, "lon" to m.lon, "battery" to m.battery, "createdAt" to m.createdAt,
    )
    private fun pointJson(p: Point) = obj(
        "lat" to p.lat, "lon" to p.lon, "accuracy" to p.accuracy, "battery" to p.battery, "recordedAt" to p.recordedAt,
    )
    private fun zoneJson(z: Zone) = obj(
        "id" to z.id, "userId" to z.userId, "kind" to z.kind, "name" to z.name, "lat" to z.lat, "lon" to z.lon,
        "radiusM" to z.radiusM,
    )
    private fun inviteJson(i: Invite) = obj(
        "code" to i.code, "role" to i.role, "expiresAt" to i.expiresAt, "groupName" to i.groupId?.let { groups[it]?.name },
    )
    private fun audienceJson(owner: User, other: User) = obj(
        "userId" to other.id, "displayName" to other.displayName, "avatarAt" to other.avatarAt,
        "allowed" to (other.id !in owner.hiddenFrom), "locked" to locked(owner, other.id),
    )

    // --- accounts ---

    private fun Call.register(): JsonElement {
        val login = body.str("username").trim()
        val password = body.str("password")
        if (login.length !in 3..32 || password.length < 8) bad()
        if (login.lowercase() in byLogin) fail(409, "username_taken")
        val salt = ByteArray(16).also(random::nextBytes)
        val display = body.optStr("displayName")?.trim()?.takeIf { it.isNotEmpty() }?.take(64) ?: login
        val u = User(newId(), login, display, salt, hash(salt, password))
        users[u.id] = u
        byLogin[login.lowercase()] = u
        return session(u)
    }

    private fun Call.login(): JsonElement {
        val u = byLogin[body.str("username").trim().lowercase()]
        if (u == null || !MessageDigest.isEqual(hash(u.salt, body.str("password")), u.hash)) fail(401, "invalid_credentials")
        return session(u)
    }

    private fun session(u: User) = secret().let { tokens[it] = u.id; obj("token" to it, "userId" to u.id) }

    private fun Call.rename(): JsonElement {
        me.displayName = name(body.str("displayName"))
        event(circle(me.id), "profile", "userId" to me.id)
        return meJson(me)
    }

    private fun Call.setAvatar(image: Blob?): JsonElement {
        me.avatar = image
        me.avatarAt = image?.let { now() }
        event(circle(me.id), "profile", "userId" to me.id)
        return meJson(me)
    }

    // --- realtime ---

    private fun Call.newTicket(): JsonElement {
        tickets.values.removeIf { it.second < now() }
        return secret().let { tickets[it] = me.id to now() + 60_000; obj("ticket" to it) }
    }

    private fun Call.openSocket(): Upgrade {
        if (!req.getHeader("Upgrade").equals("websocket", ignoreCase = true)) bad()
        val (userId, expires) = tickets.remove(query("ticket").orEmpty()) ?: fail(401, "invalid_ticket")
        if (expires < now() || userId !in users) fail(401, "invalid_ticket")
        return Upgrade(userId)
    }

    // --- families and invites ---

    private fun Call.createFamily(): JsonElement {
        val f = Family(newId(), name(body.str("name")))
        f.roles[me.id] = "parent"
        families[f.id] = f
        return familyJson(f, me.id)
    }

    /** Anyone in the family may invite an adult; only a parent may invite a parent or a child. */
    private fun Call.newInvite(f: Family, g: Group?): JsonElement {
        val role = body.str("role")
        if (role !in setOf("parent", "adult", "child")) bad()
        if (role != "adult" && f.roles[me.id] != "parent") fail(403, "parents_only")
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var code: String
        do code = (1..8).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("") while (code in invites)
        val invite = Invite(code, f.id, g?.id, role, now() + 48 * 3_600_000L)
        invites[code] = invite
        return inviteJson(invite)
    }

    private fun Call.acceptInvite(): JsonElement {
        val code = body.str("code").trim().uppercase()
        if (!code.matches(Regex("[A-Z0-9]{8}"))) fail(400, "invalid_invite")
        val invite = invites[code]?.takeIf { !it.used && it.expiresAt > now() } ?: fail(404, "invalid_invite")
        if (body.optBool("consent") != true) fail(400, "consent_required")
        val f = families[invite.familyId] ?: fail(404, "invalid_invite")
        val g = invite.groupId?.let { groups[it] ?: fail(404, "invalid_invite") }
        val inFamily = me.id in f.roles
        if (inFamily && (g == null || me.id in g.memberIds)) fail(409, "already_member")
        invite.used = true
        if (!inFamily) {
            f.roles[me.id] = invite.role
            if (invite.role == "child" && !me.sharing) {   // a child's sharing is locked on
                me.sharing = true
                event(circle(me.id), "sharing", "userId" to me.id, "enabled" to true)
            }
            event(f.roles.keys, "member_joined", "familyId" to f.id)
        }
        if (g != null) {
            g.memberIds += me.id
            event(g.memberIds, "groups", "familyId" to f.id)
        }
        return familyJson(f, me.id)
    }

    // --- groups ---

    private fun Call.memberIdsIn(f: Family, key: String) =
        body.strList(key).onEach { if (it !in f.roles) fail(400, "not_family_member") }

    private fun Call.createGroup(): JsonElement {
        val f = family(p[0])
        val name = name(body.str("name"))
        val g = Group(newId(), f.id, name, me.id, direct = false)
        g.memberIds += me.id
        g.memberIds += memberIdsIn(f, "memberIds")
        groups[g.id] = g
        event(g.memberIds, "groups", "familyId" to f.id)
        return groupJson(g)
    }

    private fun Call.openDirect(): JsonElement {
        val f = family(p[0])
        val other = body.str("userId")
        if (other == me.id) bad()
        if (other !in f.roles) fail(400, "not_family_member")
        return groupJson(directThread(f, me.id, other))
    }

    /** The 1:1 thread of [a] and [b] in [f], made when missing. */
    private fun directThread(f: Family, a: String, b: String): Group {
        groups.values.firstOrNull { it.direct && it.familyId == f.id && it.memberIds == setOf(a, b) }?.let { return it }
        val g = Group(newId(), f.id, "", a, direct = true)
        g.memberIds += listOf(a, b)
        groups[g.id] = g
        event(g.memberIds, "groups", "familyId" to f.id)
        return g
    }

    private fun Call.renameGroup(): JsonElement {
        val g = notDirect(group(p[0]))
        g.name = name(body.str("name"))
        event(g.memberIds, "groups", "familyId" to g.familyId)
        return groupJson(g)
    }

    private fun Call.addMembers(): JsonElement {
        val g = notDirect(group(p[0]))
        g.memberIds += memberIdsIn(families.getValue(g.familyId), "userIds")
        event(g.memberIds, "groups", "familyId" to g.familyId)
        return groupJson(g)
    }

    /** Only the creator removes others; anyone may leave; the last one out deletes the group. */
    private fun Call.removeMember(): JsonElement {
        val g = notDirect(group(p[0]))
        val uid = p[1]
        if (uid != me.id && g.createdBy != me.id) fail(403, "creator_only")
        if (uid !in g.memberIds) fail(404, "not_found")
        val told = g.memberIds.toList()
        g.memberIds -= uid
        if (g.memberIds.isEmpty()) dropGroup(g)
        event(told, "groups", "familyId" to g.familyId)
        return ok
    }

    private fun Call.deleteGroup(): JsonElement {
        val g = notDirect(group(p[0]))
        if (g.createdBy != me.id) fail(403, "creator_only")
        val told = g.memberIds.toList()
        dropGroup(g)
        event(told, "groups", "familyId" to g.familyId)
        return ok
    }

    private fun dropGroup(g: Group) {
        groups.remove(g.id)
        messages.remove("g:${g.id}")
        media.values.removeIf { it.groupId == g.id }
        invites.values.removeIf { it.groupId == g.id }
        users.values.filter { it.trip?.groupId == g.id }.forEach(::endTrip)
    }

    // --- messages and media ---

    private fun post(chat: Chat, m: Message): JsonElement {
        messages.getOrPut(chat.key) { ArrayList() } += m
        return msgJson(m).also { event(chat.memberIds, "message", "message" to it) }
    }

    private fun Call.message(
        chat: Chat, type: String, body: String?, mediaId: String? = null, durationMs: Long? = null,
        lat: Double? = null, lon: Double? = null, battery: Int? = null,
    ) = Message(newId(), chat.family.id, chat.group?.id, me.id, me.displayName, type, body, mediaId, durationMs, lat, lon, battery)

    private fun Call.sendText(): JsonElement {
        val chat = chat()
        val text = body.str("text").takeIf { it.isNotBlank() && it.length <= 4000 } ?: bad()
        return post(chat, message(chat, "text", text))
    }

    /** A media message; voice may last at most 300 s. */
    private fun Call.upload(type: String, typePrefix: String, maxBytes: Long): JsonElement {
        val chat = chat()
        val durationMs = query("durationMs")?.let { it.toLongOrNull()?.takeIf { d -> d >= 0 } ?: bad() }
        if (type == "voice" && durationMs != null && durationMs > 300_000) fail(400, "too_long")
        val file = file(typePrefix, maxBytes)
        val id = newId()
        media[id] = Media(file, chat.family.id, chat.group?.id)
        return post(chat, message(chat, type, null, id, durationMs.takeIf { type != "image" }))
    }

    private fun Call.mediaFile(): Blob {
        val m = media[p[0]] ?: fail(404, "not_found")
        val readers = if (m.groupId != null) groups[m.groupId]?.memberIds else families[m.familyId]?.roles?.keys
        if (readers == null || me.id !in readers) fail(404, "not_found")
        return m.blob
    }

    // --- SOS ---

    private fun sosContacts(u: User) = j(peersOf(u).map {
        obj("userId" to it.id, "displayName" to it.displayName, "avatarAt" to it.avatarAt, "chosen" to (it.id in u.sosContacts))
    })

    private fun Call.setSosContacts(): JsonElement {
        val ids = body.strList("userIds")
        val peers = circle(me.id) - me.id
        ids.forEach { if (it !in peers) fail(400, "not_family_member") }
        me.sosContacts.clear()
        me.sosContacts += ids
        return sosContacts(me)
    }

    /** An "sos" message to each of the caller's SOS contacts in this family, in their 1:1 thread. */
    private fun Call.sos(): JsonElement {
        val f = family(p[0])
        val to = me.sosContacts.filter { it in f.roles }
        if (to.isEmpty()) fail(400, "no_sos_contacts")
        val lat = body.optDbl("lat")
        val lon = body.optDbl("lon")
        val battery = body.optInt("battery")
        val note = body.optStr("note")
        val sent = to.map { uid ->
            val chat = Chat(f, directThread(f, me.id, uid))
            post(chat, message(chat, "sos", note, lat = lat, lon = lon, battery = battery))
        }
        return obj("sentTo" to to, "messages" to sent)
    }

    // --- sharing and locations ---

    private fun Call.setSharing(): JsonElement {
        val enabled = body.bool("enabled")
        if (!enabled && isChild(me)) fail(403, "sharing_locked")
        if (me.sharing != enabled) {
            me.sharing = enabled
            event(circle(me.id), "sharing", "userId" to me.id, "enabled" to enabled)
        }
        return meJson(me)
    }

    private fun Call.setAllowed(): JsonElement {
        val other = peersOf(me).firstOrNull { it.id == p[0] } ?: fail(404, "not_found")
        val allowed = body.bool("allowed")
        if (!allowed && locked(me, other.id)) fail(403, "sharing_locked")
        if (allowed == (other.id in me.hiddenFrom)) {        // a change
            if (allowed) me.hiddenFrom -= other.id else me.hiddenFrom += other.id
            event(listOf(other.id), "sharing", "userId" to me.id, "enabled" to me.sharing)
        }
        return audienceJson(me, other)
    }

    /** Stores fixes; they count as shared only while sharing is on (else they feed the trip only). */
    private fun Call.postLocations(): JsonElement {
        val raw = body["points"] as? JsonArray ?: bad()
        if (!me.sharing && me.trip == null) fail(403, "sharing_paused")
        val points = raw.map { el ->
            val o = el as? JsonObject ?: bad()
            val lat = o.dbl("lat").takeIf { it in -90.0..90.0 } ?: bad()
            val lon = o.dbl("lon").takeIf { it in -180.0..180.0 } ?: bad()
            Point(lat, lon, o.optDbl("accuracy"), o.optInt("battery"), o.optLong("recordedAt") ?: bad(), me.sharing)
        }
        me.points += points
        me.points.sortBy { it.recordedAt }
        if (me.points.size > 100_000) me.points.subList(0, me.points.size - 100_000).clear()
        val last = me.points.lastOrNull { it.shared }
        if (me.sharing && last != null) {
            val viewers = familiesOf(me.id).flatMap { f -> f.roles.keys.filter { canSee(it, me, f) } }
            event(viewers, "location", "userId" to me.id, "location" to pointJson(last))
        }
        return obj("accepted" to points.size)
    }

    private fun Call.latest(): JsonElement {
        val f = family(p[0])
        return j(f.roles.keys.map(users::getValue).filter { canSee(me.id, it, f) }.map { u ->
            obj(
                "userId" to u.id, "displayName" to u.displayName, "role" to f.roles[u.id], "sharing" to u.sharing,
                "location" to u.points.lastOrNull { it.shared }?.let(::pointJson), "tripTo" to u.trip?.name,
            )
        })
    }

    /** Shared fixes in [since, until], oldest first, the newest [limit] of them. */
    private fun Call.history(): JsonElement {
        val f = family(p[0])
        val u = users[p[1]]?.takeIf { it.id in f.roles } ?: fail(404, "not_found")
        fun long(name: String) = query(name)?.let { it.toLongOrNull() ?: bad() }
        val since = long("since") ?: 0L
        val until = long("until") ?: Long.MAX_VALUE
        val limit = (long("limit") ?: 5000L).coerceIn(1L, 10_000L).toInt()
        if (!canSee(me.id, u, f)) return JsonArray(emptyList())
        return j(u.points.filter { it.shared && it.recordedAt in since..until }.takeLast(limit).map(::pointJson))
    }

    // --- trips ---

    private fun Call.startTrip(): JsonElement {
        val f = family(body.str("familyId"))
        val g = body.optStr("groupId")?.let { id -> group(id).takeIf { it.familyId == f.id } ?: fail(404, "not_found") }
        val name = name(body.str("name"))
        val lat = body.dbl("lat").takeIf { it in -90.0..90.0 } ?: bad()
        val lon = body.dbl("lon").takeIf { it in -180.0..180.0 } ?: bad()
        val radius = (body.optInt("radiusM") ?: 100).takeIf { it > 0 } ?: bad()
        endTrip(me)
        me.trip = Trip(f.id, g?.id, name, lat, lon, radius, now())
        tripEvent(me, me.trip!!)
        return meJson(me)
    }

    private fun endTrip(u: User) {
        val t = u.trip ?: return
        u.trip = null
        tripEvent(u, t)
    }

    private fun tripEvent(u: User, t: Trip) {
        val chat = groups[t.groupId]?.memberIds ?: families[t.familyId]?.roles?.keys.orEmpty()
        event(chat + u.id, "trip", "familyId" to t.familyId, "groupId" to t.groupId, "userId" to u.id)
    }

    private fun Call.chatTrips(): JsonElement {
        val chat = chat()
        val riders = users.values.filter { it.trip?.familyId == chat.family.id && it.trip?.groupId == chat.group?.id }
        return j(riders.map { u -> tripLive(u, u.trip!!) })
    }

    /** The rider's track since the start, distance left to the goal circle and an ETA from recent speed. */
    private fun tripLive(u: User, t: Trip): JsonObject {
        val track = u.points.filter { it.recordedAt >= t.startedAt }
        val last = track.lastOrNull()
        val remaining = last?.let { max(0.0, distanceM(it.lat, it.lon, t.lat, t.lon) - t.radiusM).roundToInt() }
        val eta = when {
            remaining == null || last == null -> null
            remaining == 0 -> 0
            else -> {
                val recent = track.filter { it.recordedAt >= last.recordedAt - 5 * 60_000 }
                val seconds = (last.recordedAt - recent.first().recordedAt) / 1000.0
                val metres = recent.zipWithNext { a, b -> distanceM(a.lat, a.lon, b.lat, b.lon) }.sum()
                val speed = if (seconds >= 20) metres / seconds else 0.0
                if (speed >= 0.3) (remaining / speed).roundToInt() else null
            }
        }
        return obj(
            "userId" to u.id, "displayName" to u.displayName, "name" to t.name, "lat" to t.lat, "lon" to t.lon,
            "radiusM" to t.radiusM, "startedAt" to t.startedAt, "track" to track.map(::pointJson),
            "remainingM" to remaining, "etaS" to eta,
        )
    }

    // --- zones ---

    /** Creates (zone == null) or replaces a zone of the caller: one "home" and 20 zones at most. */
    private fun Call.saveZone(zone: Zone?): JsonElement {
        val kind = body.str("kind").trim().takeIf { it.isNotEmpty() } ?: bad()
        val name = name(body.str("name"))
        val lat = body.dbl("lat").takeIf { it in -90.0..90.0 } ?: bad()
        val lon = body.dbl("lon").takeIf { it in -180.0..180.0 } ?: bad()
        val radius = body.optInt("radiusM")?.takeIf { it > 0 } ?: bad()
        val mine = zones.values.filter { it.userId == me.id && it.id != zone?.id }
        if (kind == "home" && mine.any { it.kind == "home" }) fail(409, "home_exists")
        if (zone == null && mine.size >= 20) fail(409, "zone_limit")
        val z = zone ?: Zone(newId(), me.id, kind, name, lat, lon, radius).also { zones[it.id] = it }
        z.kind = kind; z.name = name; z.lat = lat; z.lon = lon; z.radiusM = radius
        event(circle(me.id), "zones", "userId" to me.id)
        return zoneJson(z)
    }

    private fun Call.deleteZone(): JsonElement {
        zones[p[0]]?.takeIf { it.userId == me.id } ?: fail(404, "not_found")
        zones.remove(p[0])
        event(circle(me.id), "zones", "userId" to me.id)
        return ok
    }
}
