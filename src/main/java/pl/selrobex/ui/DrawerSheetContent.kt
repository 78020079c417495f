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

// Zawartość szuflady (ModalDrawerSheet): wybór rodziny i strony menu.
internal fun DrawerSheetContent(
    family: Family?,
    currentIdState: MutableState<String?>,
    app: JestemApp,
    mapSelectedIdState: MutableState<String?>,
    historyPersonIdState: MutableState<String?>,
    scope: CoroutineScope,
    drawer: DrawerState,
    menuPageState: MutableState<MenuPage?>,
    meState: State<Me?>,
    familiesState: State<List<Family>>,
): @Composable ColumnScope.() -> Unit = {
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
