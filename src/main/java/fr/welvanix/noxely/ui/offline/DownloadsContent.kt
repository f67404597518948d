/*
 * Draws the offline heading and storage card inside a lazy list item, reading shared Compose state
 * and writing it back from the card's callbacks. Clearing only raises confirmClear, so whoever
 * observes that flag does the actual clear. Refreshing sets the busy flag, drops the old note,
 * then launches fetchMissingArtwork, which resets both when it finishes.
 */
package fr.welvanix.noxely.ui.offline

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.DownloadsContent(
    completed: Int,
    running: Int,
    scope: CoroutineScope,
    container: AppContainer,
    cached: List<MediaEntry>,
    cacheSize: MutableLongState,
    refreshing: MutableState<Boolean>,
    refreshNote: MutableState<String?>,
    confirmClear: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(top = 12.dp)) {
        Text(text = "Hors ligne", style = MaterialTheme.typography.displaySmall)
        Spacer(Modifier.size(14.dp))
        // Busy and note are set before the launch so the spinner shows and the stale note
        // disappears before the suspend work starts.
        StorageCard(
            cacheSize = cacheSize.longValue,
            completed = completed,
            running = running,
            refreshing = refreshing.value,
            note = refreshNote.value,
            onClear = { confirmClear.value = true },
            onRefresh = {
                refreshing.value = true
                refreshNote.value = null
                scope.launch { fetchMissingArtwork(container, cached, refreshing, refreshNote) }
            },
        )
        Spacer(Modifier.size(14.dp))
    }
}
