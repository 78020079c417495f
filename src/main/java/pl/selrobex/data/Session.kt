/*
 * Keeps login, sharing, trip, family and theme state in one private SharedPreferences file that
 * outlives process restarts. No property caches anything: each read goes to the preferences and
 * each write is a separate edit, so values always reflect the latest write. Logging out goes
 * through clear().
 */
package pl.selrobex.data

import android.content.Context
import androidx.core.content.edit

/** Trwała sesja: token + cel trasy + zapamiętana zgoda na udostępnianie. */
class Session(context: Context) {
    /**
     * One preferences file, "session", in private mode; all properties below share it through the
     * K_ keys.
     */
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    /** Adres serwera; the "serverUrl" setting points it elsewhere (e.g. a server on this machine). */
    val baseUrl: String get() = prefs.getString(K_SERVER, null) ?: SERVER_URL

    /**
     * Writing null through putString drops the key, so a later read returns null again.
     */
    var token: String?
        get() = prefs.getString(K_TOKEN, null)
        set(v) = prefs.edit { putString(K_TOKEN, v) }

    var userId: String?
        get() = prefs.getString(K_USER, null)
        set(v) = prefs.edit { putString(K_USER, v) }

    /** Użytkownik chce, by udostępnianie trwało. */
    var sharingWanted: Boolean
        get() = prefs.getBoolean(K_SHARING, false)
        set(v) = prefs.edit { putBoolean(K_SHARING, v) }

    /** Lokalne włączenie/wyłączenie udostępniania zablokowane. */
    var sharingLocked: Boolean
        get() = prefs.getBoolean(K_LOCKED, false)
        set(v) = prefs.edit { putBoolean(K_LOCKED, v) }

    /** Faktyczny stan udostępniania. */
    var sharingOn: Boolean
        get() = prefs.getBoolean(K_SHARING_ON, false)
        set(v) = prefs.edit { putBoolean(K_SHARING_ON, v) }

    /** Cel aktywnej trasy. */
    var tripTo: String?
        get() = prefs.getString(K_TRIP, null)
        set(v) = prefs.edit { putString(K_TRIP, v) }

    /** Ostatnio wybrana familia. */
    var currentFamilyId: String?
        get() = prefs.getString(K_FAMILY, null)
        set(v) = prefs.edit { putString(K_FAMILY, v) }

    /**
     * Not removed by clear(), so it stays true across logout once set.
     */
    var hadAccount: Boolean
        get() = prefs.getBoolean(K_HAD_ACCOUNT, false)
        set(v) = prefs.edit { putBoolean(K_HAD_ACCOUNT, v) }

    /**
     * Depends only on the token; a stored userId without a token still counts as logged out.
     */
    val isLoggedIn: Boolean get() = token != null

    /**
     * Removes the per-login keys but keeps hadAccount, themeMode and serverUrl. The edit is
     * applied asynchronously on disk, though reads see the change at once.
     */
    fun clear() = prefs.edit {
        remove(K_TOKEN); remove(K_USER); remove(K_SHARING); remove(K_LOCKED); remove(K_TRIP)
        remove(K_SHARING_ON); remove(K_FAMILY)
    }

    /** Preferencja motywu (null = brak wyboru). */
    var themeMode: String?
        get() = prefs.getString(K_THEME, null)
        set(v) = prefs.edit { putString(K_THEME, v) }

    /**
     * K_ constants are the preference key names; changing one orphans values already stored under
     * the old name.
     */
    private companion object {
        /** Adres serwera. */
        const val SERVER_URL = "https://jestem.example"
        const val K_TOKEN = "token"
        const val K_USER = "userId"
        const val K_SHARING = "sharing"
        const val K_LOCKED = "sharingLocked"
        const val K_TRIP = "tripTo"
        const val K_SHARING_ON = "sharingOn"
        const val K_FAMILY = "currentFamily"
        const val K_THEME = "themeMode"
        const val K_HAD_ACCOUNT = "hadAccount"
        const val K_SERVER = "serverUrl"
    }
}
