/*
 * JSON request body carrying an invite code and a consent flag.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable data class AcceptReq(val code: String, val consent: Boolean)
