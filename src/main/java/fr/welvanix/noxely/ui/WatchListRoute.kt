/*
 * Shows the watch list destination by giving WatchListScreen the shared container, the padding,
 * the message callback and a remembered WatchListBackAction that pops the back stack. Unlike the
 * radio route, it takes no player state, so the screen gets no current media id.
 */
package fr.welvanix.noxely.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.ui.radio.WatchListScreen

internal class WatchListRoute(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val notify: (String) -> Unit,
    private val padding: PaddingValues,
) {

    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) = WatchListScreen(
        container = container,
        onBack = remember(navController) { WatchListBackAction(navController) },
        onMessage = notify,
        contentPadding = padding,
    )
}
