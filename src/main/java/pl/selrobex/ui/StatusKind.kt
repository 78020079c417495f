/*
 * Lists the four status kinds: Moving, InZone, Stale and None.
 */
package pl.selrobex.ui

enum class StatusKind {
    Moving,
    InZone,
    Stale,
    None,
}
