package pl.selrobex.ui

import pl.selrobex.data.Zone

/** Edytowana strefa i flaga, czy to dom. */
internal data class ZoneEdit(val zone: Zone?, val home: Boolean)
