/*
 * Wraps a drawer state so that calling the suspending run closes that drawer.
 */
package pl.selrobex.ui

import androidx.compose.material3.DrawerState

private class DrawerCloseTask(private val drawer: DrawerState) {
    suspend fun run() {
        drawer.close()
    }
}
