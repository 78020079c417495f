package pl.selrobex.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.selrobex.JestemApp

internal class AvatarPickCallback(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onError: (String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val app: JestemApp
) : (Uri?) -> Unit {
    /**
     * A null uri is passed on unchanged; onAvatarPicked decides what it means.
     */
    override fun invoke(uri: Uri?) {
        onAvatarPicked(scope, context, onError, busy, app, uri)
    }
}
