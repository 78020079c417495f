/*
 * Routes realtime events to the chat view model. New messages and trip changes count only for this
 * chat's family and group. A connect event reloads messages and trips, group or member changes
 * refresh info, and every other event is ignored.
 */
package pl.selrobex.ui

import kotlinx.coroutines.flow.FlowCollector
import pl.selrobex.data.RtEvent

class ChatEventCollector(private val viewModel: ChatViewModel) : FlowCollector<RtEvent> {
  override suspend fun emit(event: RtEvent) {
    when(event) {
      is RtEvent.NewMessage -> {
        // Both ids must match, so a message for another group in the same family is dropped.
        if(event.message.familyId == viewModel.chat.familyId && event.message.groupId == viewModel.chat.groupId) viewModel.add(event.message)
      }
      is RtEvent.Connected -> { viewModel.load(); viewModel.loadTrips() }
      is RtEvent.TripChanged -> { if(event.familyId == viewModel.chat.familyId && event.groupId == viewModel.chat.groupId) viewModel.loadTrips() }
      is RtEvent.GroupsChanged, is RtEvent.MemberJoined -> viewModel.loadInfo()
      else -> {}
    }
  }
}
