package pl.selrobex.ui

/**
 * Wraps endTrip as a plain function value so it can be passed as a callback.
 */
class EndTripAction(private val viewModel: ChatViewModel) : () -> Unit { override fun invoke() { viewModel.endTrip() } }
