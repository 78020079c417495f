/*
 * Calls app.refresh(false) with no error handling or busy flag.
 */
package pl.selrobex.ui

import pl.selrobex.JestemApp

internal suspend fun refreshAfterUpload(app: JestemApp) {
  app.refresh(false)
}
