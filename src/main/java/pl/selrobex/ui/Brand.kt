/*
 * Holds the app's colour palette and draws circular avatars and the app logo. Avatar reads the
 * signed-in user and the families from the app's state flows to find which avatar version belongs
 * to the given userId. It shows any cached bitmap at once while AvatarImages loads that version.
 * Without a bitmap, it falls back to initials on a background from Brand.avatarColor, which
 * depends only on userId, so a person keeps the same tint.
 */
package pl.selrobex.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import pl.selrobex.app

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
        // floorMod keeps the index in 0..9 even for a negative hashCode; for example, -3 maps to
        // 7, where the % operator would give -3 and the lookup would throw.
        val i = Math.floorMod(seed.hashCode(), avatarColors.size)
        return avatarColors[i]
    }
}

/** Inicjały do awatara: "Anna Kowalska" -> "AK", "ola" -> "O", a blank name -> "?". */
fun initials(name: String): String =
    name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1) }.uppercase()
        .ifEmpty { "?" }

/**
 * Okrągły awatar: zdjęcie profilowe (wersja z danych rodziny lub własnych), a bez niego inicjały
 * na kolorze z [Brand.avatarColor].
 */
@Composable
fun Avatar(name: String, userId: String, size: Dp, modifier: Modifier = Modifier) {
    val app = LocalContext.current.app
    val me by app.me.collectAsState()
    val families by app.families.collectAsState()
    // The user's own avatarAt is used only when userId is the signed-in user. Otherwise the value
    // comes from the first family member with that userId whose avatarAt is non-null. If no match
    // is found, version is null.
    val version = me?.takeIf { it.id == userId }?.avatarAt
        ?: families.firstNotNullOfOrNull { f -> f.members.firstOrNull { it.userId == userId }?.avatarAt }
    // Keyed on userId and version, so loading restarts when either changes. Starting from the
    // cached bitmap avoids a blank frame. When version is null the value becomes null and initials
    // are shown.
    val photo by produceState(AvatarImages.cached(userId, version), userId, version) {
        value = version?.let { AvatarImages.load(app, userId, it) }
    }
    Box(modifier.size(size).clip(CircleShape).background(Brand.avatarColor(userId)), contentAlignment = Alignment.Center) {
        val bitmap = photo
        if (bitmap != null) {
            Image(bitmap.asImageBitmap(), contentDescription = name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // The text is 40% of the circle's size, so a 40 dp avatar gets 16 sp initials.
            Text(initials(name), color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = (size.value * 0.4f).sp)
        }
    }
}

/** Znak aplikacji: pinezka na zielonym kole. */
@Composable
fun BrandLogo(size: Dp) {
    Box(Modifier.size(size).clip(CircleShape).background(Brand.green), contentAlignment = Alignment.Center) {
        // The pin fills 60% of the circle, leaving a green ring around it.
        Icon(Icons.Filled.Place, contentDescription = null, tint = Color.White, modifier = Modifier.size(size * 0.6f))
    }
}
