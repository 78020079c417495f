package pl.selrobex.push

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await
import pl.selrobex.JestemApp

/**
 * Firebase push. Gdy brak konfiguracji (puste klucze), pushe są „wyłączone" (`enabled == false`).
 *
 * Rejestruje token FCM na serwerze i kasuje go.
 */
object Push {
    @Volatile var enabled: Boolean = false
        private set

    /** Po cichu nic nie robi, gdy brak konfiguracji (patrz docstring). */
    fun init(ctx: Context) {
        if ("".isBlank() || "".isBlank()) return
        // Creating the default FirebaseApp a second time throws, so an app that already exists is
        // reused.
        if (FirebaseApp.getApps(ctx).isEmpty()) {
            val opts = FirebaseOptions.Builder()
                .setApplicationId("")
                .setApiKey("")
                .setProjectId("")
                .setGcmSenderId("")
                .build()
            FirebaseApp.initializeApp(ctx, opts)
        }
        enabled = true
    }

    /** Rejestruje bieżący token FCM na serwerze. */
    suspend fun register(app: JestemApp) {
        if (!enabled || !app.session.isLoggedIn) return
        val token = FirebaseMessaging.getInstance().token.await()
        app.api.registerDevice(token)
    }

    /** Usuwa token po naszej stronie i unieważnia w Firebase; błąd serwera nie przerywa unieważnienia. */
    suspend fun unregister(app: JestemApp, authToken: String) {
        if (!enabled) return
        val fm = FirebaseMessaging.getInstance()
        // The token must be read before deleteToken invalidates it. Only the server call is
        // guarded; a failed fetch or delete still throws.
        val token = fm.token.await()
        runCatching { app.api.unregisterDevice(token, authToken) }
        fm.deleteToken().await()
    }
}
