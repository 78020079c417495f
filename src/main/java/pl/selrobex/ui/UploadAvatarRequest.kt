/*
 * Passes the file to app.api.uploadAvatar and returns its Me; exceptions propagate.
 */
package pl.selrobex.ui

import java.io.File
import pl.selrobex.JestemApp
import pl.selrobex.data.Me

internal suspend fun uploadAvatarRequest(app: JestemApp, file: File): Me {
  return app.api.uploadAvatar(file)
}
