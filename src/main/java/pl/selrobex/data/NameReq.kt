/*
 * Wraps one name string for kotlinx.serialization; decoding fails if the field is absent.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable data class NameReq(val name: String)
