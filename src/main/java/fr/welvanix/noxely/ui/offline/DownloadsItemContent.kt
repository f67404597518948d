/*
 * Renders one downloads-list item chosen by index, as a composable object that holds the list, the
 * shared state and the callbacks. It looks up the entry's offline state by id and hands play,
 * download, remove and long-press callbacks to MediaRow. A delete button is added only when the
 * entry's source is a recording. A progress bar appears below the row while that state is active.
 */
package fr.welvanix.noxely.ui.offline

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.model.SourceKind
import fr.welvanix.noxely.offline.OfflineState
import fr.welvanix.noxely.ui.components.MediaRow

/**
 * One item of the downloads list: the media row, a delete button for recordings
 * and a progress bar while the entry is being downloaded.
 */
class DownloadsItemContent(
    private val items: List<MediaEntry>,
    private val offlineStates: State<Map<String, OfflineState>>,
    private val currentMediaId: String,
    private val onPlay: Function2<MediaEntry, List<MediaEntry>, Unit>,
    private val cached: List<MediaEntry>,
    private val container: AppContainer,
    private val onAddToPlaylist: Function1<MediaEntry, Unit>,
    private val pendingRecordingDelete: MutableState<MediaEntry?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Index must lie within items; an out-of-range index makes the list lookup throw.
        val entry = items[index]
        // Reading the State value during composition makes this item recompose when the map
        // changes; null means no offline state exists for this id.
        val state = offlineStates.value[entry.id]
        Column {
            val radioRec = entry.source == SourceKind.RECORDING
            Row(verticalAlignment = Alignment.CenterVertically) {
                val isCurrent = entry.id == currentMediaId
                // Play passes the cached list, not items, together with the entry; the download
                // and remove actions are remembered per container and entry so recompositions
                // reuse the same objects.
                MediaRow(
                    entry,
                    state,
                    isCurrent,
                    { onPlay(entry, cached) },
                    remember(container, entry) { DownloadEntryAction(container, entry) },
                    remember(container, entry) { RemoveDownloadAction(container, entry) },
                    Modifier.weight(1f),
                    onLongClick = { onAddToPlaylist(entry) }
                )
                if (radioRec) {
                    // Recordings are deleted only after the user confirms in a dialog.
                    val onDeleteRecording = remember(entry) {
                        DeleteRecordingRequest(entry, pendingRecordingDelete)
                    }
                    // Clicking only stores the entry in pendingRecordingDelete; nothing is deleted
                    // here.
                    IconButton(onClick = onDeleteRecording) {
                        Icon(Icons.Default.Delete, contentDescription = null)
                    }
                }
            }
            // A null or inactive state shows no bar, only the row.
            if (state != null && state.isActive) {
                // Remembered per OfflineState instance, so a new state object from the map gets a
                // fresh fraction provider.
                val progress = remember(state) { OfflineProgressFraction(state) }
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 4.dp)
                )
            }
        }
    }
}
