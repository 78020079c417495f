/*
 * Suspending wrapper that returns the Family from app.api.createFamily for the given name.
 */
package pl.selrobex.ui

import pl.selrobex.JestemApp
import pl.selrobex.data.Family

internal suspend fun createFamily(app: JestemApp, name: String): Family {
    return app.api.createFamily(name)
}
