/*
 * Serializable wrapper that sends or receives a list of location points as one payload.
 */
package pl.selrobex.data

import kotlinx.serialization.Serializable

@Serializable
data class LocationBatch(
    val points: List<LocationPoint>,
)
