/*
 * Suspends while the app's sharing switch is set to true.
 */
package pl.selrobex.ui

import pl.selrobex.JestemApp

internal suspend fun enableSharing(app: JestemApp) {
    app.setSharing(true)
}
