package pl.selrobex.ui

/** Który dialog grup jest otwarty. */
sealed interface GroupDialog {
    /**
     * Data objects carry no payload; each dialog has one instance.
     */
    data object Add : GroupDialog
    data object Info : GroupDialog
    data object Rename : GroupDialog
}
