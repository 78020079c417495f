/*
 * Serializable invite record: code, role, expiry time, and an optional group name that defaults to
 * null when absent.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable
data class Invite(
    val code: String,
    val role: String,
    val expiresAt: Long,
    val groupName: String? = null,
)
