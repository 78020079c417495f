package pl.selrobex.ui

import pl.selrobex.JestemApp
import pl.selrobex.data.Family
import pl.selrobex.data.Member

// Otwiera rozmowę bezpośrednią z członkiem rodziny.
internal suspend fun openDirectGroup(app: JestemApp, f: Family, m: Member) =
    app.api.openDirect(f.id, m.userId)
