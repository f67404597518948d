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
 * @property scope CoroutineScope for watches row actions
 * @property container AppContainer
 */
class WatchItemContent(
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
        // Reads by position, so items must be the same list whose size was given to the lazy list,
        // or the index may be out of range.
        val watch = items[index]
        // Keyed on scope, container and watch so the same action object survives recomposition; a
        // new one is built only when one of these changes, keeping WatchRow from recomposing for a
        // fresh lambda.
        val onClick = remember(scope, container, watch) { WatchRowAction(scope, container, watch) }
        WatchRow(watch = watch, onRemove = onClick)
    }
}
