/*
 * Builds the app's Material 3 theme from fixed light and dark color schemes and one set of rounded
 * shapes. AppTheme loads ThemeSettings from the app session each time it composes, then turns the
 * stored ThemeMode into a single dark flag. That flag picks the color scheme and also sets the
 * icon contrast of the status and navigation bars. The bar update runs in a SideEffect, so it
 * applies only after a successful composition, and it is skipped when the view is in edit mode.
 */
package pl.selrobex.ui

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import pl.selrobex.app

/**
 * Light palette with teal primary, gray secondary and amber tertiary; the surface container levels
 * darken step by step from white to D6.
 */
private val LightColors =
    lightColorScheme(
        primary = Color(0xFF0F766E),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFCCF0EA),
        onPrimaryContainer = Color(0xFF053D37),
        secondary = Color(0xFF4B5563),
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFE5E7EB),
        onSecondaryContainer = Color(0xFF111827),
        tertiary = Color(0xFFB45309),
        onTertiary = Color.White,
        tertiaryContainer = Color(0xFFFEF3C7),
        onTertiaryContainer = Color(0xFF78350F),
        background = Color(0xFFFAFAFA),
        onBackground = Color(0xFF111111),
        surface = Color(0xFFFAFAFA),
        onSurface = Color(0xFF111111),
        surfaceVariant = Color(0xFFEDEDED),
        onSurfaceVariant = Color(0xFF5F5F5F),
        surfaceContainerLowest = Color.White,
        surfaceContainerLow = Color(0xFFF4F4F4),
        surfaceContainer = Color(0xFFEDEDED),
        surfaceContainerHigh = Color(0xFFE3E3E3),
        surfaceContainerHighest = Color(0xFFD6D6D6),
        error = Color(0xFFD63C3C),
        onError = Color.White,
        errorContainer = Color(0xFFFEE2E2),
        onErrorContainer = Color(0xFF7F1D1D),
        outline = Color(0xFF9A9A9A),
        outlineVariant = Color(0xFFDDDDDD),
    )

/**
 * Dark counterpart with the same color roles; the container surfaces lighten from 0C to 3A, so
 * higher levels stand out against the 12 background.
 */
private val DarkColors =
    darkColorScheme(
        primary = Color(0xFF3FB6A8),
        onPrimary = Color(0xFF06302B),
        primaryContainer = Color(0xFF14423D),
        onPrimaryContainer = Color(0xFFCCF0EA),
        secondary = Color(0xFFCCCCCC),
        onSecondary = Color(0xFF1B1B1B),
        secondaryContainer = Color(0xFF3A3A3A),
        onSecondaryContainer = Color(0xFFEEEEEE),
        tertiary = Color(0xFFF5B54A),
        onTertiary = Color(0xFF3D2600),
        tertiaryContainer = Color(0xFF5C3A0A),
        onTertiaryContainer = Color(0xFFFEF3C7),
        background = Color(0xFF121212),
        onBackground = Color(0xFFEEEEEE),
        surface = Color(0xFF121212),
        onSurface = Color(0xFFEEEEEE),
        surfaceVariant = Color(0xFF2A2A2A),
        onSurfaceVariant = Color(0xFFAAAAAA),
        surfaceContainerLowest = Color(0xFF0C0C0C),
        surfaceContainerLow = Color(0xFF1B1B1B),
        surfaceContainer = Color(0xFF232323),
        surfaceContainerHigh = Color(0xFF2C2C2C),
        surfaceContainerHighest = Color(0xFF3A3A3A),
        error = Color(0xFFF26B6B),
        onError = Color(0xFF450A0A),
        errorContainer = Color(0xFF7F1D1D),
        onErrorContainer = Color(0xFFFECACA),
        outline = Color(0xFF6E6E6E),
        outlineVariant = Color(0xFF333333),
    )

/**
 * Corner radii grow from 4 dp to 20 dp across the five shape sizes.
 */
private val AppShapes =
    Shapes(
        extraSmall = RoundedCornerShape(4.dp),
        small = RoundedCornerShape(6.dp),
        medium = RoundedCornerShape(10.dp),
        large = RoundedCornerShape(14.dp),
        extraLarge = RoundedCornerShape(20.dp),
    )

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val session = context.app.session
    // Must run before ThemeSettings.mode is read below, so that the mode reflects this session's
    // values.
    ThemeSettings.load(session)

    val dark =
        when (ThemeSettings.mode) {
            // System follows the device's dark setting, read from the current configuration.
            ThemeMode.System -> isSystemInDarkTheme()
            ThemeMode.Light -> false
            ThemeMode.Dark -> true
        }

    val view = LocalView.current
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, which keeps the bar icons in step
        // with the dark flag without touching the window during composition.
        SideEffect {
            (view.context as? Activity)?.window?.let { win ->
                val ctrl = WindowCompat.getInsetsController(win, view)
                // A light bar appearance means dark icons, so it is the inverse of dark: a dark
                // theme gets light icons.
                ctrl.isAppearanceLightStatusBars = !dark
                ctrl.isAppearanceLightNavigationBars = !dark
            }
        }
    }

    // Only colors and shapes are overridden; typography stays at the Material default.
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        shapes = AppShapes,
        content = content,
    )
}
