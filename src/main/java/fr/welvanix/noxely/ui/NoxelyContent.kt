/*
 * Builds the app's navigation graph, opening on the library tab, and maps each route string to the
 * screen that draws it. Every screen gets the shared container and content padding, and the
 * playback, notification and playlist callbacks are passed down to the screens that use them.
 * Routes with a placeholder such as {playlist}, {source} or {catalog} read their argument from the
 * back stack entry that each screen's Content receives.
 */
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
import fr.welvanix.noxely.ui.library.LibraryScreen

@Composable
internal fun NoxelyContent(
    padding: PaddingValues,
    navController: NavHostController,
    container: AppContainer,
    playerState: State<PlayerUiState>,
    play: (List<MediaEntry>, Int) -> Unit,
    notify: (String) -> Unit,
    playFrom: (List<MediaEntry>, Int, String?) -> Unit,
    playlistTarget: MutableState<MediaEntry?>,
) {
    // The library tab is the start destination, so it is the first screen shown and the root of
    // the back stack.
    NavHost(navController, Tab.LIBRARY.route) {
        // Adding to a playlist only writes the chosen entry into the shared playlistTarget state,
        // and it is the same state the downloads screen receives.
        composable(Tab.LIBRARY.route) { LibraryScreen(container, title = null, onPlay = play, onAddToPlaylist = { playlistTarget.value = it }, contentPadding = padding) }
        composable(Tab.OFFLINE.route) { DownloadsRoute(container, play, padding, playerState = playerState, playlistTarget = playlistTarget).run { Content(it) } }
        composable(Tab.PLAYLISTS.route) { PlaylistsRoute(container, navController, padding).run { Content(it) } }
        composable("about") { AboutRoute(navController, padding).run { Content(it) } }
        // These routes pass the enclosing animated scope as well as the back stack entry to
        // Content, while the run-based routes pass only the entry.
        composable("radio") { RadioRoute(container, navController, notify, padding, playerState = playerState).Content(this, it) }
        composable("watches") { WatchListRoute(container, navController, notify, padding).Content(this, it) }
        // Unlike the other playing screens, playlist detail gets playFrom, which adds a nullable
        // string argument to the list and index.
        composable("playlist/{playlist}") {
            PlaylistDetailRoute(container, navController, playFrom, padding, playerState = playerState).Content(this, it)
        }
        composable(Tab.SOURCES.route) {
            SourcesRoute(container, padding, notify, navController).Content(this, it)
        }
        composable("browse/{source}") {
            SourceBrowseRoute(container, navController, play, padding, playerState = playerState).Content(this, it)
        }
        composable("catalog/{catalog}") {
            CatalogBrowseRoute(container, navController, padding).run { Content(it) }
        }
        // This is a separate pattern from catalog/{catalog} because it has an extra item segment,
        // so both routes can exist side by side.
        composable("catalog/{catalog}/item") {
            CatalogItemRoute(container, navController, notify, padding, playerState = playerState).run { Content(it) }
        }
    }
}
