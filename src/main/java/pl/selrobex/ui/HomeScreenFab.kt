package pl.selrobex.ui

import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.painterResource

import pl.selrobex.R
import pl.selrobex.data.Family

@Composable
internal fun HomeScreenFab(
    family: Family?,
    tabState: MutableState<Tab>,
    dialogState: MutableState<HomeDialog?>,
) {
        // The button appears only on the Chats tab, and only once a family exists.
        if (family == null || tabState.value != Tab.Chats) return
        // Tapping only sets the dialog state to NewChat; showing the dialog is left to whoever
        // reads that state.
        FloatingActionButton(
            onClick = { dialogState.value = HomeDialog.NewChat },
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ) {
            Icon(
                painterResource(R.drawable.ic_tab_chat),
                contentDescription = "Nowy czat",
            )
        }
}
