/*
 * A kotlinx.serialization body holding one enabled flag, encoded as a boolean field.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable
data class SharingReq(val enabled: Boolean)
