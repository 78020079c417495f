/*
 * Serializable wrapper carrying one token string, encoded as a single field.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable data class DeviceReq(val token: String)
