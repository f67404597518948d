/*
 * Renders one media row of a lazy list. The entry at the given index in items is shown with its
 * offline state and a flag telling whether its id matches currentMediaId. Four small action
 * objects bind that entry to the play, download, remove-download and add-to-playlist callbacks,
 * and MediaRow receives them. Playback uses the visible list rather than items, so the index
 * passed to onPlay comes from visible.
 */
package fr.welvanix.noxely.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.offline.OfflineState
import fr.welvanix.noxely.ui.components.MediaRow

class MediaItemContent(
    private val items: List<MediaEntry>,
    private val currentMediaId: String,
    private val onPlay: (List<MediaEntry>, Int) -> Unit,
    private val visible: List<MediaEntry>,
    private val container: AppContainer,
    private val onAddToPlaylist: (MediaEntry) -> Unit,
    private val offlineStates: State<Map<String, OfflineState>>,
) : LazyItemContent<LazyItemScope> {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // This is null when the offline map has no record for this entry's id, and MediaRow then
        // receives a null state.
        val offline = offlineStates.value[entry.id]
        val isCurrent = entry.id == currentMediaId
        // Each action is kept across recompositions and rebuilt only when its keys change, so
        // MediaRow gets the same callback instances while the entry and the callbacks stay the
        // same.
        val onPlay = remember(onPlay, visible, entry) { PlayEntryAction(onPlay, visible, entry) }
        val onDownload = remember(container, entry) { DownloadEntryAction(container, entry) }
        val onRemoveDownload = remember(container, entry) { RemoveDownloadAction(container, entry) }
        val onAddToPlaylist = remember(onAddToPlaylist, entry) { AddToPlaylistAction(onAddToPlaylist, entry) }
        MediaRow(
            entry = entry,
            state = offline,
            isCurrent = isCurrent,
            onClick = onPlay,
            onDownload = onDownload,
            onRemoveOffline = onRemoveDownload,
            onLongClick = onAddToPlaylist,
        )
    }
}
