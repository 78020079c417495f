/*
 * Serializable per-user record with allowed and locked flags; avatarAt may be omitted and then
 * defaults to null.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable
data class AudienceEntry(
    val userId: String,
    val displayName: String,
    val avatarAt: Long? = null,
    val allowed: Boolean,
    val locked: Boolean,
)
