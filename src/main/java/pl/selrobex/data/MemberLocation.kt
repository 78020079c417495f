/*
 * Serializable member record repeating Member's fields, plus location and tripTo, both defaulting
 * to null when omitted.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable
data class MemberLocation(
    val userId: String,
    val displayName: String,
    val role: String,
    val sharing: Boolean,
    val location: LocationPoint? = null,
    val tripTo: String? = null,
)
