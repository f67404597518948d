package fr.welvanix.noxely.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.playback.PlayerUiState

/**
 * Every tab and sub-screen shares the same scaffold padding and player state, so screens stay
 * clear of the mini player.
 */
@Composable
internal fun NoxelyRootNavHostContent(
    padding: PaddingValues,
    navController: NavHostController,
    container: AppContainer,
    playerState: State<PlayerUiState>,
    play: (List<MediaEntry>, Int) -> Unit,
    notify: (String) -> Unit,
    playFrom: (List<MediaEntry>, Int, String) -> Unit,
    playlistTarget: MutableState<MediaEntry?>,
) {
    // Tab.LIBRARY is the start destination, so the library screen is shown first and sits at the
    // bottom of the back stack.
    NavHost(navController, Tab.LIBRARY.route) {
        composable(Tab.LIBRARY.route) { libraryRoute(container, play, padding, playerState = playerState, playlistTarget = playlistTarget) }
        composable(Tab.OFFLINE.route) { offlineRoute(container, play, padding, playerState = playerState, playlistTarget = playlistTarget) }
        composable(Tab.PLAYLISTS.route) { playlistsRoute(container, navController, padding) }
        composable("about") { aboutRoute(navController, padding) }
        composable("radio") { radioRoute(container, navController, notify, padding, playerState = playerState) }
        composable("watches") { watchesRoute(container, navController, notify, padding) }
        // The {playlist} segment is a route argument that the destination reads back from the back
        // stack entry, so links to this route must fill it in.
        composable("playlist/{playlist}") {
            playlistRoute(container, navController, playFrom, padding, playerState = playerState)
        }
        composable(Tab.SOURCES.route) {
            sourcesRoute(container, padding, notify, navController)
        }
        composable("browse/{source}") {
            browseRoute(container, navController, play, padding, playerState = playerState)
        }
        composable("catalog/{catalog}") {
            catalogRoute(container, navController, padding)
        }
        // This route is a distinct pattern from "catalog/{catalog}", since the extra "/item"
        // segment keeps the two from matching the same path.
        composable("catalog/{catalog}/item") {
            catalogItemRoute(container, navController, notify, padding, playerState = playerState)
        }
    }
}
