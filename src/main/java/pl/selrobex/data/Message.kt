package pl.selrobex.data

import kotlinx.serialization.Serializable

/**
 * Pojedyncza wiadomość.
 */
@Serializable
data class Message(
    val id: String,
    val familyId: String,
    val groupId: String? = null,
    val senderId: String,
    val senderName: String,
    val type: String,
    val body: String? = null,
    val mediaId: String? = null,
    val durationMs: Long? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val battery: Int? = null,
    val createdAt: Long
) {
    /** Czat, do którego należy wiadomość. */
    val chat: ChatRef get() = ChatRef(familyId, groupId)
}
