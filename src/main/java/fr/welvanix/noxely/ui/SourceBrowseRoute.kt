/*
 * Shows the browse destination for one source. It turns the "source" route argument into a
 * SourceKind and passes it to SourceBrowseScreen, along with the container, the padding, the play
 * callback and the current media id from playerState. The back callback is a remembered
 * SourceBrowseBackAction.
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
import fr.welvanix.noxely.model.SourceKind
import fr.welvanix.noxely.playback.PlayerUiState
import fr.welvanix.noxely.ui.browse.SourceBrowseScreen

internal class SourceBrowseRoute(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val play: (List<MediaEntry>, Int) -> Unit,
    private val padding: PaddingValues,
    private val playerState: State<PlayerUiState>,
) {

    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // With no "source" argument, browsing falls back to LOCAL. Any string given to
        // SourceKind.valueOf must match a constant name exactly, because valueOf throws
        // IllegalArgumentException otherwise.
        val sourceKind = entry.arguments?.getString("source") ?: SourceKind.LOCAL.name
        SourceBrowseScreen(
            container = container,
            source = SourceKind.valueOf(sourceKind),
            currentMediaId = playerState.value.mediaId,
            onBack = remember(navController) { SourceBrowseBackAction(navController) },
            onPlay = play,
            contentPadding = padding,
        )
    }
}
