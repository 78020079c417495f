/*
 * Handles each realtime event by type: a connection or a group change reloads the groups, a
 * profile change refreshes the app, and a message for this family does one or the other. Errors
 * from the refreshes are caught by runCatching and dropped, and other event types are ignored.
 */
package pl.selrobex.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import pl.selrobex.JestemApp
import pl.selrobex.data.Family
import pl.selrobex.data.Group
import pl.selrobex.data.RtEvent

/**
 * Reacts to realtime events by reloading the groups of [family] or
 * refreshing the app data.
 */
internal class HomeScreenEventCollector(
    private val family: Family?,
    private val scope: CoroutineScope,
    private val showError: (String) -> Unit,
    private val app: JestemApp,
    private val groups: MutableState<List<Group>>,
) : FlowCollector<RtEvent> {
    override suspend fun emit(event: RtEvent) {
        when (event) {
            is RtEvent.Connected -> reloadGroups(family, showError, app, groups)
            is RtEvent.ProfileChanged ->
                runCatching { app.refresh(false) }
            is RtEvent.GroupsChanged -> {
                // If family is null, family?.id is null, so only an event whose familyId is also
                // null reloads the groups.
                if (event.familyId == family?.id) reloadGroups(family, showError, app, groups)
            }
            is RtEvent.NewMessage -> {
                // A message from another family returns here and causes no reload or refresh.
                if (event.message.familyId != family?.id) return
                // Group messages only need the groups reloaded; family messages refresh everything.
                if (event.message.groupId != null) {
                    reloadGroups(family, showError, app, groups)
                } else {
                    runCatching { app.refresh(false) }
                }
            }
            else -> Unit
        }
    }
}
