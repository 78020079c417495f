package pl.selrobex.data

import kotlinx.serialization.Serializable

/**
 * lastMessage and direct may be missing from decoded input; peerId is null when every member
 * equals myId.
 */
@Serializable
data class Group(
    val id: String,
    val familyId: String,
    val name: String,
    val createdBy: String,
    val memberIds: List<String>,
    val lastMessage: Message? = null,
    val direct: Boolean = false // 1:1 thread
) {
    /** the member who created the group */
    val ownerId: String get() = createdBy

    /** other participant of a direct (1:1) thread, or null for a normal group */
    fun peerId(myId: String): String? =
        if (direct) memberIds.firstOrNull { it != myId } else null
}
