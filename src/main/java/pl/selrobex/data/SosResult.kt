/*
 * Holds a serializable sentTo string list plus messages, which decode as empty when absent.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable data class SosResult(
    val sentTo: List<String>,
    val messages: List<Message> = emptyList()
)
