/*
 * Serializable member record holding identity, role and sharing flag; avatarAt defaults to null
 * when omitted.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable
data class Member(
    val userId: String,
    val displayName: String,
    val role: String,
    val sharing: Boolean,
    val avatarAt: Long? = null,
)
