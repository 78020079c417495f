/*
 * Serializable pair of a token and a userId, both required when decoded, since neither has a
 * default.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String,
    val userId: String,
)
