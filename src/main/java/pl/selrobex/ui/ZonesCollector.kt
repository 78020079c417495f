package pl.selrobex.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

import pl.selrobex.JestemApp
import pl.selrobex.data.RtEvent
import pl.selrobex.data.Zone

/**
 * Reloads the own zone list when the own zones change or the realtime connection is established.
 * A failed reload keeps the current list.
 */
class ZonesCollector(
    private val myId: String,
    private val scope: CoroutineScope,
    private val app: JestemApp,
    private val zones: MutableState<List<Zone>>,
) : FlowCollector<RtEvent> {
    override suspend fun emit(e: RtEvent) {
        // Zone changes of other users are ignored; every Connected event reloads, whichever user.
        if ((e is RtEvent.ZonesChanged && e.userId == myId) || e is RtEvent.Connected) {
            // Only a successful reload replaces the list; errors are dropped without reporting.
            runCatching { app.api.myZones() }.onSuccess { zones.value = it }
        }
    }
}
