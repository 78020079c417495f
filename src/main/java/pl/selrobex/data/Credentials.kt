/*
 * Serializable login data; displayName may be omitted and then defaults to null.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable data class Credentials(
    val username: String,
    val password: String,
    val displayName: String? = null,
)
