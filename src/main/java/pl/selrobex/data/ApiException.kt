/*
 * IOException carrying the HTTP status and the server's optional error text.
 */
package pl.selrobex.data

import java.io.IOException

class ApiException(val code: Int, val error: String?) : IOException("HTTP $code" + (error?.let { " ($it)" } ?: ""))
