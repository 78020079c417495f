/*
 * Serializable payload that carries only a group name and a list of member ids.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupReq(val name: String, val memberIds: List<String>)
