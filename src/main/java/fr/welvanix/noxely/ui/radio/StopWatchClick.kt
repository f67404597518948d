/*
 * Click handler usable as a plain function: each call launches a coroutine in the given scope that
 * removes the watch by its id.
 */
package fr.welvanix.noxely.ui.radio

import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.radio.Watch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Arrêter une alerte la supprime.
internal class StopWatchClick(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val watch: Watch,
) : () -> Unit {
    override fun invoke() {
        scope.launch { container.watches.remove(watch.id) }
    }
}
