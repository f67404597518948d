/*
 * Suspending job that deletes one watch from the container's store by its id, so callers must run
 * it inside a coroutine.
 */
package fr.welvanix.noxely.ui.radio

import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.radio.Watch

// Suppression de l'alerte.
internal class RemoveWatchJob(
    private val container: AppContainer,
    private val watch: Watch,
) {
    suspend fun run() {
        container.watches.remove(watch.id)
    }
}
