package pl.selrobex.ui

/** Pozwolenie na pozycję: [granted] sprawdza stan, [request] prosi o zgodę i woła onResult. */
class LocationAccess(
    val granted: () -> Boolean,
    val request: (onResult: () -> Unit) -> Unit
)
