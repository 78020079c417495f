package pl.selrobex.ui

import androidx.compose.runtime.DisposableEffectResult

/** Wynik efektu bez niczego do sprzątania — no-op [dispose]. */
class ZoneEditorEmptyDisposable : DisposableEffectResult {
    /**
     * The effect registered nothing, so leaving it has nothing to undo.
     */
    override fun dispose() {}
}
