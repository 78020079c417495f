/*
 * Serializable SOS contact record; avatarAt falls back to null when absent, but chosen must be
 * supplied.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable
data class SosContact(
    val userId: String,
    val displayName: String,
    val avatarAt: Long? = null,
    val chosen: Boolean,
)
