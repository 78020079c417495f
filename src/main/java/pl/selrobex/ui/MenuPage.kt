package pl.selrobex.ui

/** Menu pages, each with its display title. */
enum class MenuPage(val title: String) {
    /**
     * Declaration order fixes ordinal and entries order, so reordering these changes both.
     */
    Account("Moje konto"),
    Zones("Moje strefy"),
    Sharing("Udostępnianie lokalizacji"),
    Families("Zarządzanie grupami"),
    Settings("Ustawienia"),
    Help("Pomoc"),
    About("O programie"),
}
