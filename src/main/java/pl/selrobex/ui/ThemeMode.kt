/*
 * Three theme modes, each with a storage key and a Polish label.
 */
package pl.selrobex.ui

enum class ThemeMode(val key: String, val label: String) {
    System("system", "Jak w telefonie"),
    Light("light", "Jasny"),
    Dark("dark", "Ciemny"),
    ;

    companion object {
        /**
         * Null or unknown keys fall back to Dark, not System.
         */
        fun fromKey(key: String?): ThemeMode = entries.firstOrNull { it.key == key } ?: Dark
    }
}
