package fr.welvanix.noxely.ui.radio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.radio.Watch
import kotlinx.coroutines.CoroutineScope

/**
 * Class for providing watch item content
 *
 * @property items List of received watches
 * @property scope CoroutineScope for row actions
 * @property container AppContainer
 */
class WatchItemSecondContent(
    private val items: List<Watch>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
) {
    /**
     * Invokes watch row composable
     *
     * @param index Index of item to get in the list
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val watch = items[index]
        // Remembered per scope, container and watch, so each recomposition reuses the launch
        // action instead of allocating one.
        val onClick = remember(scope, container, watch) { WatchLaunchAction(scope, container, watch) }
        WatchRow(watch = watch, onRemove = onClick)
    }
}
