/*
 * Serializable request body carrying a list of user identifiers under the userIds key.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable
data class UserIdsReq(val userIds: List<String>)
