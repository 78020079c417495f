package pl.selrobex.ui

import androidx.compose.ui.graphics.Color

/** Stan osoby do wyświetlenia: kolor kropki, opis, czas, niska bateria i rodzaj stanu. */
data class PersonStatus(
    val dot: Color?,
    val line: String,
    val time: String?,
    val lowBattery: Boolean,
    val kind: StatusKind,
)
