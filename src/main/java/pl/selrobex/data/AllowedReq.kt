/*
 * JSON request body carrying one flag, sent by setLocationAllowed.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable data class AllowedReq(val allowed: Boolean)
