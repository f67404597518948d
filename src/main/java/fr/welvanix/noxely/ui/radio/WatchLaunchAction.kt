package fr.welvanix.noxely.ui.radio

import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.radio.Watch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click action that launches a coroutine for the given watch
 *
 * @property scope CoroutineScope for launches
 * @property container AppContainer
 * @property watch Watch instance
 */
internal class WatchLaunchAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val watch: Watch,
) : () -> Unit {
    /**
     * Launches watch launching job
     */
    override fun invoke() {
        // Each click starts a new coroutine in the scope, so repeated clicks run the block again
        // in parallel; cancelling the scope cancels them all.
        scope.launch(block = WatchLaunchBlock(container, watch))
    }
}
