/*
 * Defines the closed set of real-time events, one variant per kind of change, each carrying only
 * the IDs or values a receiver needs to react, so a when over RtEvent can cover every case.
 */
package pl.selrobex.data

/** Zdarzenia w czasie rzeczywistym. */
sealed interface RtEvent {
    data object Connected : RtEvent
    data class LocationUpdate(val userId: String, val location: LocationPoint) : RtEvent
    data class SharingChanged(val userId: String, val enabled: Boolean) : RtEvent
    data class GroupsChanged(val familyId: String) : RtEvent
    data class NewMessage(val message: Message) : RtEvent
    /**
     * groupId is the only nullable field here, so a trip change may arrive with no group attached.
     */
    data class TripChanged(val familyId: String, val groupId: String?, val userId: String) : RtEvent
    data class ZonesChanged(val userId: String) : RtEvent
    data class ProfileChanged(val userId: String) : RtEvent
    data class MemberJoined(val familyId: String) : RtEvent
}
