package pl.selrobex.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import pl.selrobex.data.Me
import pl.selrobex.location.LocationService

// This part of the MoreScreen file builds the phone permission settings section:
// it reads the current grants, refreshes them when the screen resumes, and
// draws one row per permission with a button to grant it or open settings.

@Composable
private fun PermissionSettings(me: Me) {
    val context = LocalContext.current
    // Index order is precise, background, notifications, battery. It matches the list built by
    // permissionSettingsRead and the rows below.
    val state = remember { mutableStateOf(permissionSettingsRead(context)) }

    // Po powrocie z ustawień systemowych uprawnienia mogły się zmienić
    LifecycleResumeEffect(Unit) {
        // Re-read on every resume, because the user may change grants in system settings outside
        // these launchers.
        state.value = permissionSettingsRead(context)
        onPauseOrDispose {}
    }

    // The callback ignores the result map and re-reads every grant, so all four rows stay
    // consistent.
    val precise = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { state.value = permissionSettingsRead(context) }

    val background = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { state.value = permissionSettingsRead(context) }

    val notifications = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { state.value = permissionSettingsRead(context) }

    SectionTitle("Uprawnienia telefonu", Modifier.padding(top = 12.dp))

    PermissionRow(
        "Dokładna lokalizacja (GPS)",
        state.value[0]
    ) {
        precise.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }

    PermissionRow("Lokalizacja także w tle", state.value[1]) {
        // Background location can only be requested once foreground location is granted, so this
        // row asks for precise location first. Below API 29, the read reports this row as granted,
        // so its button never shows there.
        if (!state.value[0]) {
            precise.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        } else if (Build.VERSION.SDK_INT >= 29) {
            background.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
    }

    PermissionRow("Powiadomienia", state.value[2]) {
        // Below API 33, notifications are not a runtime permission, so the only place to change
        // them is the app's system settings page.
        if (Build.VERSION.SDK_INT >= 33) {
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            permissionSettingsAppSettings(context)
        }
    }

    // This opens the system battery-optimization list rather than a per-app prompt. The row
    // updates on resume.
    PermissionRow("Bez oszczędzania baterii", state.value[3]) {
        context.startActivity(
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        )
    }

    // The hint shows only while sharing is on and at least one of the four grants is missing.
    if (me.sharing && !state.value.all { it }) {
        Text(
            "Bez tych zgód telefon może wstrzymywać lokalizację lub " +
                "powiadomienia, gdy aplikacja jest zamknięta.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    // Otwiera systemową stronę ustawień aplikacji
    TextButton(
        onClick = { permissionSettingsAppSettings(context) },
        contentPadding = PaddingValues(0.dp)
    ) { Text("Wszystkie uprawnienia w ustawieniach systemowych") }
}

/** Kolejność musi pasować do wierszy w PermissionSettings. */
private fun permissionSettingsRead(context: Context): List<Boolean> = listOf(
    LocationService.hasPrecisePermission(context),
    Build.VERSION.SDK_INT < 29 || LocationService.hasBackgroundPermission(context),
    NotificationManagerCompat.from(context).areNotificationsEnabled(),
    (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .isIgnoringBatteryOptimizations(context.packageName)
)

private fun permissionSettingsAppSettings(context: Context) {
    context.startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null)
        )
    )
}

@Composable
private fun PermissionRow(label: String, granted: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
    verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            if (granted) "✓" else "!",
            color = if (granted) Brand.online else Brand.stale,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(end = 12.dp)
        )
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // The button, and with it onClick, appears only while the permission is missing.
        if (!granted) {
            TextButton(onClick = onClick) { Text("Nadaj") }
        }
    }
}
