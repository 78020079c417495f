/*
 * Carries a single role string that kotlinx.serialization can encode and decode as-is.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable data class RoleReq(val role: String)
