package pl.selrobex.ui

import kotlinx.coroutines.flow.FlowCollector
import pl.selrobex.data.Family
import pl.selrobex.data.RtEvent

/**
 * Zdarzenia na żywo: nowa pozycja aktualizuje znaną lokalizację osoby,
 * zmiany udostępniania, stref, połączenia i nowi członkowie przeładowują rodzinę.
 */
internal class RememberFamilyLiveCollector<T>(
    private val live: FamilyLive,
    private val family: Family,
) : FlowCollector<RtEvent> {
    override suspend fun emit(value: RtEvent) {
        // Event types not listed below are ignored.
        when (value) {
            is RtEvent.LocationUpdate -> live.locs[value.userId]?.let {
                // Only people already in locs get updated; a new map replaces the old one, and
                // sharing is forced true because a position just arrived.
                live.locs = live.locs + (value.userId to it.copy(sharing = true, location = value.location))
            }

            is RtEvent.SharingChanged, is RtEvent.ZonesChanged,
            is RtEvent.MemberJoined, is RtEvent.Connected,
            -> live.reload(family.id)

            else -> Unit
        }
    }
}
