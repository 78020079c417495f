package pl.selrobex.data

import kotlinx.serialization.Serializable

/**
 * Własne dane zalogowanego użytkownika; trip is null when no trip is active.
 */
@Serializable
data class Me(
    val id: String,
    val username: String,
    val displayName: String,
    val avatarAt: Long? = null,
    val sharing: Boolean = false,
    val sharingLocked: Boolean = false,
    val trip: Trip? = null,
)
