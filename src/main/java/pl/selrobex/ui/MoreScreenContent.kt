package pl.selrobex.ui

import android.net.Uri
import androidx.compose.runtime.Composer
import pl.selrobex.data.Family
import pl.selrobex.data.Me

/**
 * Holds every argument of MoreScreenContent so the same call can be replayed, with the stored
 * change flags, whenever Compose restarts it.
 */
internal class MoreScreenContentRestart(
    private val page: MenuPage,
    private val me: Me?,
    private val list: List<*>,
    private val family: Family?,
    private val list1: List<*>,
    private val onItem: (MenuPage) -> Unit,
    private val onLogin: () -> Unit,
    private val onLogout: () -> Unit,
    private val onBack: () -> Unit,
    private val content: (String, String) -> Unit,
    private val onRetry: () -> Unit,
    private val onPick: (Uri) -> Unit,
    private val onEdit: () -> Unit,
    private val onSave: () -> Unit,
    private val changed: Int,
    private val changed1: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The parameter named changed shadows the stored field, so this.changed is needed to pass
        // the stored flags ahead of the composer and its own flags.
        MoreScreenContent(page, me, list, family, list1, onItem, onLogin, onLogout, onBack, content, onRetry, onPick, onEdit, onSave, this.changed, changed1, composer, changed)
    }
}
