package pl.selrobex.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Akcja „Do mnie” edytora strefy: wywołuje [goToMe] dla mapy edytora. */
internal class ZoneGoToMeAction(
    private val ctx: Context,
    private val message: MutableState<String?>,
    private val mapHandle: MutableState<MapHandle?>,
) {
    /**
     * Suspends until goToMe returns; it gets this editor's map handle, so it acts on the editor
     * map.
     */
    suspend fun invoke(scope: CoroutineScope) {
        goToMe(ctx, message, mapHandle)
    }
}
