package pl.selrobex.ui

import androidx.compose.ui.graphics.Color

/** Brand palette and avatar colours. */
object Brand {
    val green = Color(0xFF2E6B4F)
    val greenLight = Color(0xFF4DAE84)
    val sos = Color(0xFFD63C3C)
    val online = Color(0xFF2ECC40)
    val track = Color(0xFFFF2D9B)
    val groupTint = Color(0x223FB6A8)
    val stale = Color(0xFFF59E0B)

    private val avatarColors = listOf(
        Color(0xFF4F46E5), Color(0xFF0284C7), Color(0xFF7C3AED),
        Color(0xFF0D9488), Color(0xFFD97706), Color(0xFF475569),
        Color(0xFFDB2777), Color(0xFF059669), Color(0xFF2563EB),
        Color(0xFFC2410C)
    )

    /** Stable avatar tint picked from the seed's hashCode modulo the palette size. */
    fun avatarColor(seed: String): Color {
        // hashCode may be negative; floorMod keeps the index in 0..9 where % would not, e.g.
        // floorMod(-3, 10) is 7.
        val i = Math.floorMod(seed.hashCode(), avatarColors.size)
        return avatarColors[i]
    }
}
