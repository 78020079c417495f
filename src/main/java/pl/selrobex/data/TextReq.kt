/*
 * Wraps a single text string in an object that kotlinx.serialization can encode.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable data class TextReq(val text: String)
