/*
 * Holds one required displayName string; with no default, encoded input must include it.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable data class ProfileReq(val displayName: String)
