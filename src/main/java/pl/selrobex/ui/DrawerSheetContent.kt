package pl.selrobex.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pl.selrobex.JestemApp
import pl.selrobex.data.Family
import pl.selrobex.data.Me

private class DrawerSheetContent(
    private val family: Family?,
    private val currentIdState: MutableState<String?>,
    private val app: JestemApp,
    private val mapSelectedIdState: MutableState<String?>,
    private val historyPersonIdState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val drawer: DrawerState,
    private val menuPageState: MutableState<MenuPage?>,
    private val meState: State<Me?>,
    private val familiesState: State<List<Family>>,
) {
    @Composable
    fun Content(sheetScope: ColumnScope) {
        // The family is switched before the close is launched, so the selection holds even if the
        // close animation is cancelled.
        val onSelect: (String) -> Unit = { id ->
            selectFamily(
            app,
            currentIdState,
            mapSelectedIdState,
            historyPersonIdState,
            id,
        )
            scope.launch { drawer.close() }
        }
        // The page is set at once. close() suspends and so runs in scope, because this callback
        // cannot suspend.
        val onOpenPage: (MenuPage) -> Unit = { page ->
            menuPageState.value = page
            scope.launch { drawer.close() }
        }
        // Reading meState and familiesState here recomposes the drawer when either changes.
        DrawerContent(
            me = meState.value,
            currentFamily = family,
            families = familiesState.value,
            onSelectFamily = onSelect,
            onOpenPage = onOpenPage,
        )
    }
}
