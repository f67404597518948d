/*
 * Runs the container's sync, clears the busy flag whatever the outcome, then passes the result's
 * message to the caller.
 */
package fr.welvanix.noxely.ui.server

import androidx.compose.runtime.MutableState
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.sync.SyncResult

internal suspend fun runSyncAndReport(container: AppContainer, busy: MutableState<Boolean>, onMessage: (String) -> Unit) {
    val result = runCatching { container.sync.sync() }
        .getOrElse { SyncResult(0, 0, it.message ?: "Synchronisation impossible") }
    busy.value = false
    onMessage(result.message)
}
