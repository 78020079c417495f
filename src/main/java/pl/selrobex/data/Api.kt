package pl.selrobex.data

import kotlinx.serialization.json.Json

/**
 * Unknown server fields are skipped, and missing nullable fields decode as null.
 */
val AppJson = Json { ignoreUnknownKeys = true; explicitNulls = false }
