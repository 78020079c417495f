package pl.selrobex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pl.selrobex.data.Session

/**
 * Wybrany przez użytkownika wygląd aplikacji, trzymany między uruchomieniami.
 */
object ThemeSettings {
    var mode by mutableStateOf(ThemeMode.Dark)
        private set

    private var loaded = false

    /** Czyta zapisany wybór tylko za pierwszym razem; kolejne wywołania nic nie robią. */
    fun load(session: Session) {
        // Without this guard, a later load would overwrite a mode already changed with set.
        if (loaded) return
        mode = ThemeMode.fromKey(session.themeMode)
        loaded = true
    }

    fun set(session: Session, value: ThemeMode) {
        // The state changes before the key is saved, so the UI updates even if persisting lags.
        mode = value
        session.themeMode = value.key
    }
}
