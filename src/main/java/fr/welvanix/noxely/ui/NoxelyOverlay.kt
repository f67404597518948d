/*
 * Fills the expanded now-playing overlay from the current player state, looking up the library
 * entry and offline status for the media id that is playing. Each control forwards to the player
 * or the download manager. Minimizing and stopping both close the overlay through the shared
 * expanded flag, and adding to a playlist writes the entry into playlistTarget.
 */
package fr.welvanix.noxely.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.offline.OfflineState
import fr.welvanix.noxely.playback.PlayerUiState
import fr.welvanix.noxely.ui.player.NowPlayingScreen

/**
 * As an extension on AnimatedVisibilityScope, it can only be called from inside an animated
 * visibility block.
 */
@Composable
internal fun AnimatedVisibilityScope.NoxelyOverlay(
    container: AppContainer,
    playerState: State<PlayerUiState>,
    position: State<Long>,
    offlineStates: State<Map<String, OfflineState>>,
    expanded: MutableState<Boolean>,
    playlistTarget: MutableState<MediaEntry?>,
) {
    // When nothing is loaded the media id is null, so both the entry and the offline state passed
    // on below are null too.
    val mediaId = playerState.value.mediaId
    val entry = mediaId?.let { container.library.entry(it) }
    // Stop halts the player before collapsing the overlay, and the playlist and download actions
    // do nothing when the entry is null.
    NowPlayingScreen(
        state = playerState.value,
        position = position.value,
        entry = entry,
        offlineState = mediaId?.let { offlineStates.value[it] },
        player = container.player.player,
        onMinimize = { expanded.value = false },
        onTogglePlayPause = container.player::togglePlayPause,
        onSeek = container.player::seekTo,
        onSkip = container.player::skipBy,
        onNext = container.player::next,
        onPrevious = container.player::previous,
        onStop = { container.player.stop(); expanded.value = false },
        onAddToPlaylist = { if (entry != null) playlistTarget.value = entry },
        onDownload = {
            if (entry != null) container.downloads.download(entry)
        },
        // Reads the current media id at click time rather than the one captured at composition.
        onRemoveDownload = { playerState.value.mediaId?.let(container.downloads::remove) },
    )
}
