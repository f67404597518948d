/*
 * Shows the playlists screen and opens a playlist by navigating to "playlist/" followed by the
 * chosen id.
 */
package fr.welvanix.noxely.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.ui.playlists.PlaylistsScreen

internal class PlaylistsRoute(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val padding: PaddingValues,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The id is put directly into the route path, so id 7 navigates to "playlist/7"; this
        // screen receives no back callback.
        PlaylistsScreen(
            container = container,
            onOpen = { id -> navController.navigate("playlist/$id") },
            contentPadding = padding,
        )
    }
}
