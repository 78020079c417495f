package pl.selrobex.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Captures the search state so the query runs only when invoked, not at construction.
 */
private class ShareDialogSearch(
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val ctx: Context,
    private val searching: MutableState<Boolean>,
    private val hits: MutableState<List<AddressHit>>,
) : () -> Unit {
    override fun invoke() { shareDialogSearch(scope, query, ctx, searching, hits) }
}
