/*
 * Shows the detail screen for a catalog item, choosing the catalog from the entry's "catalog"
 * argument with the same "ARCHIVE" fallback as the browse route, and forwards screen messages to
 * the notify callback.
 */
package fr.welvanix.noxely.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.playback.PlayerUiState
import fr.welvanix.noxely.sources.CatalogId
import fr.welvanix.noxely.ui.browse.CatalogItemScreen

internal class CatalogItemRoute(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val notify: (String) -> Unit,
    private val padding: PaddingValues,
    private val playerState: State<PlayerUiState>,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val id = CatalogId.valueOf(entry.arguments?.getString("catalog") ?: "ARCHIVE")
        // Reading playerState.value during composition subscribes this content to the player
        // state, so the screen recomposes with the new media id whenever the playing media
        // changes.
        CatalogItemScreen(
            container = container,
            catalogId = id,
            currentMediaId = playerState.value.mediaId,
            onBack = { navController.popBackStack() },
            onMessage = notify,
            contentPadding = padding,
        )
    }
}
