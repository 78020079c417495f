/*
 * Serializable family record with a role string, a member list and a lastMessage that defaults to
 * null.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable data class Family(
    val id: String,
    val name: String,
    val myRole: String,
    val members: List<Member>,
    val lastMessage: Message? = null,
)
