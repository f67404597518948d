package fr.welvanix.noxely.ui.radio

import fr.welvanix.noxely.AppContainer

// Ajout d'une alerte pour le titre voulu.
internal class AddWatchJob(
    private val container: AppContainer,
    private val wanted: String,
) {
    suspend fun run() {
        // Suspends, so it must be called from a coroutine.
        container.watches.add(wanted)
    }
}
