/*
 * Shows a message on the given snackbar host, suspending until it is dismissed.
 */
package fr.welvanix.noxely.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showSnackbar(snackbarHost: SnackbarHostState, message: String) {
    snackbarHost.showSnackbar(message)
}
