package pl.selrobex.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

/**
 * Holds no state of its own; it shows whatever the given host state posts.
 */
@Composable
internal fun HomeScreenSnackbar(snackbarHostState: SnackbarHostState) = SnackbarHost(snackbarHostState)
