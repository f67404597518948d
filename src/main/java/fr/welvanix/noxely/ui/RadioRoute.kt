/*
 * Shows the radio destination by passing RadioScreen the shared container, the padding, the
 * message callback and the media id currently held in playerState. It gives the screen two ways
 * out: a RadioBackAction that pops the back stack, and a lambda that navigates to the "watches"
 * route. Both are remembered per navController, so recompositions hand the screen the same
 * instances.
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
import fr.welvanix.noxely.playback.PlayerUiState
import fr.welvanix.noxely.ui.radio.RadioScreen

internal class RadioRoute(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val notify: (String) -> Unit,
    private val padding: PaddingValues,
    private val playerState: State<PlayerUiState>,
) {

    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) = RadioScreen(
        container = container,
        currentMediaId = playerState.value.mediaId,
        onBack = remember(navController) { RadioBackAction(navController) },
        onMessage = notify,
        onOpenWatches = remember(navController) { { navController.navigate("watches") } },
        contentPadding = padding,
    )
}
