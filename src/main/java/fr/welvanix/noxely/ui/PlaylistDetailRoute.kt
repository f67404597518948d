/*
 * Shows the playlist detail destination. It reads the playlist id from the back-stack entry's
 * arguments and passes it to PlaylistDetailScreen, along with the shared container, the padding
 * and the playFrom playback callback. The back callback is a PlaylistBackAction remembered per
 * navController, so recompositions reuse the same instance unless the controller changes.
 */
package fr.welvanix.noxely.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.playback.PlayerUiState
import fr.welvanix.noxely.ui.playlists.PlaylistDetailScreen

internal class PlaylistDetailRoute(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val playFrom: (List<MediaEntry>, Int, String?) -> Unit,
    private val padding: PaddingValues,
    private val playerState: State<PlayerUiState>,
) {

    /**
     * Reading playerState.value here subscribes this composable to the State, so it recomposes and
     * passes the new current media id whenever the player reports a different one.
     */
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing "playlist" argument becomes an empty id rather than null, so the screen is
        // always given a non-null string.
        val playlistId = entry.arguments?.getString("playlist").orEmpty()
        PlaylistDetailScreen(
            container = container,
            playlistId = playlistId,
            currentMediaId = playerState.value.mediaId,
            onBack = remember(navController) { PlaylistBackAction(navController) },
            onPlay = playFrom,
            contentPadding = padding,
        )
    }
}
