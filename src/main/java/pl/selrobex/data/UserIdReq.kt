/*
 * Serializable request body carrying a single user identifier under the userId key.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable
data class UserIdReq(val userId: String)
