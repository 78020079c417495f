/*
 * Deletes the avatar, stores any returned profile, then refreshes, all while the busy flag is set.
 */
package pl.selrobex.ui

import androidx.compose.runtime.MutableState
import pl.selrobex.JestemApp

internal suspend fun deleteAvatarAction(
    onError: (String) -> Unit,
    busy: MutableState<Boolean>,
    app: JestemApp
) {
    setBusy(busy, true)
    val me = attempt(onError) { app.api.deleteAvatar() }
    me?.let { app.updateMe(it) }
    // Runs whether or not me is null.
    attempt(onError) { app.refresh(false) }
    setBusy(busy, false)
}
