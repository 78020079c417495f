package backend

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

// The backend's in-memory records. Ids are random strings; times are epoch milliseconds.

internal class User(val id: String, val username: String, var displayName: String, val salt: ByteArray, val hash: ByteArray) {
    var sharing = false
    var avatar: Blob? = null
    var avatarAt: Long? = null
    var trip: Trip? = null
    val hiddenFrom = mutableSetOf<String>()       // users who may not see my location
    val sosContacts = linkedSetOf<String>()
    val devices = mutableSetOf<String>()
    val points = ArrayList<Point>()               // sorted by recordedAt
}

internal class Trip(
    val familyId: String, val groupId: String?, val name: String,
    val lat: Double, val lon: Double, val radiusM: Int, val startedAt: Long,
)

/** One location fix; [shared] tells whether the user was sharing when it came in (else trip-only). */
internal class Point(
    val lat: Double, val lon: Double, val accuracy: Double?, val battery: Int?, val recordedAt: Long,
    val shared: Boolean,
)

internal class Family(val id: String, val name: String) {
    val roles = LinkedHashMap<String, String>()   // userId -> "parent" | "adult" | "child"
}

internal class Group(
    val id: String, val familyId: String, var name: String, val createdBy: String, val direct: Boolean,
) {
    val memberIds = linkedSetOf<String>()
}

internal class Message(
    val id: String, val familyId: String, val groupId: String?, val senderId: String, val senderName: String,
    val type: String, val body: String?, val mediaId: String? = null, val durationMs: Long? = null,
    val lat: Double? = null, val lon: Double? = null, val battery: Int? = null,
    val createdAt: Long = System.currentTimeMillis(),
)

internal class Invite(
    val code: String, val familyId: String, val groupId: String?, val role: String, val expiresAt: Long,
) {
    var used = false
}

internal class Zone(
    val id: String, val userId: String, var kind: String, var name: String,
    var lat: Double, var lon: Double, var radiusM: Int,
)

internal class Blob(val bytes: ByteArray, val type: String)

internal class Media(val blob: Blob, val familyId: String, val groupId: String?)

/** A chat: the family chat when [group] is null, else that group's chat. */
internal class Chat(val family: Family, val group: Group?) {
    val key get() = if (group != null) "g:${group.id}" else "f:${family.id}"
    val memberIds: Set<String> get() = group?.memberIds ?: family.roles.keys
}

/** Great-circle distance in metres. */
internal fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
    return 2 * r * asin(sqrt(a.coerceIn(0.0, 1.0)))
}
