/*
 * Shows the downloads screen with the current media id, hands play requests straight to the
 * injected play callback, and records the entry chosen for a playlist in shared state.
 */
package fr.welvanix.noxely.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.playback.PlayerUiState
import fr.welvanix.noxely.ui.offline.DownloadsScreen

internal class DownloadsRoute(
    private val container: AppContainer,
    private val play: (List<MediaEntry>, Int) -> Unit,
    private val padding: PaddingValues,
    private val playerState: State<PlayerUiState>,
    private val playlistTarget: MutableState<MediaEntry?>,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Assigning playlistTarget.value replaces any entry chosen earlier; this route never sets
        // it back to null, so clearing it is up to whatever owns that state.
        DownloadsScreen(
            container = container,
            currentMediaId = playerState.value.mediaId,
            onPlay = play,
            onAddToPlaylist = { playlistTarget.value = it },
            contentPadding = padding,
        )
    }
}
