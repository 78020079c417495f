/*
 * Holds Compose-observable state for the family view. reload queries latest locations, zones and
 * the location audience in turn, replacing each only on success, then sets loaded. setAllowed
 * launches an update in the given scope and merges the returned entry into audience.
 */
package pl.selrobex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pl.selrobex.JestemApp
import pl.selrobex.data.AudienceEntry
import pl.selrobex.data.MemberLocation
import pl.selrobex.data.Zone

/**
 * Stan „na żywo" widoku Rodzina: pozycje członków (per ID użytkownika), strefy
 * i lista dostępu do lokalizacji.
 */
class FamilyLive(private val app: JestemApp, private val scope: CoroutineScope) {

    /**
     * Keyed by userId. associateBy keeps the last entry when two locations share one.
     */
    var locs by mutableStateOf<Map<String, MemberLocation>>(emptyMap())
    var zones by mutableStateOf<List<Zone>>(emptyList())
    var audience by mutableStateOf<Map<String, AudienceEntry>>(emptyMap())
    /** Ustawiana po zakończeniu przeładowania, także gdy zapytania się nie powiodły. */
    var loaded by mutableStateOf(false)
    var audienceBusy by mutableStateOf(false)
    /** Bieżący czas w milisekundach. */
    var now by mutableLongStateOf(System.currentTimeMillis())

    suspend fun reload(familyId: String) {
        runCatching { app.api.latestLocations(familyId) }.onSuccess { locs = it.associateBy { l -> l.userId } }
        runCatching { app.api.familyZones(familyId) }.onSuccess { zones = it }
        // Unlike the two calls above, this query takes no familyId.
        runCatching { app.api.locationAudience() }.onSuccess { list -> audience = list.associateBy { it.userId } }
        loaded = true
    }

    fun setAllowed(userId: String, allowed: Boolean) {
        scope.launch {
            audienceBusy = true
            // On failure audience stays as it was, and audienceBusy is still cleared below.
            runCatching { app.api.setLocationAllowed(userId, allowed) }
                .onSuccess { audience = audience + (it.userId to it) }
            audienceBusy = false
        }
    }

    /**
     * False both for an unknown user and for one whose stored entry has a null location.
     */
    fun visible(userId: String) = locs[userId]?.location != null
}
