/*
 * Draws one lazy-list row for the track at an index, shows whether it is playing or selected, and
 * connects a click to playback and a toggle to the selection.
 */
package fr.welvanix.noxely.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry

/** Ligne paresseuse d'une piste (lecture, sélection). */
internal class LazyTrackItem(
    private val items: List<Any?>,
    private val currentMediaId: String?,
    private val container: AppContainer,
    private val selection: MutableState<Set<String>>,
    private val tracks: MutableState<List<MediaEntry>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every element of items must be a MediaEntry, or this cast throws ClassCastException.
        val track = items[index] as MediaEntry
        // Both handlers are remembered by key, so they are reused across recompositions until the
        // track (or the container, for playback) changes.
        TrackRow(
            track = track,
            playing = track.id == currentMediaId,
            selected = track.id in selectedIds(selection),
            onClick = remember(container, track) { PlayAction(container, track, tracks) },
            onToggle = remember(track) { ToggleTrackSelection(track, selection) },
        )
    }
}
