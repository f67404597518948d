/*
 * Hosts the about screen in a navigation destination, passing the shared content padding and
 * popping the back stack when the screen asks to go back.
 */
package fr.welvanix.noxely.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import fr.welvanix.noxely.ui.about.AboutScreen

internal class AboutRoute(
    private val navController: NavHostController,
    private val padding: PaddingValues,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        AboutScreen(
            onBack = { navController.popBackStack() },
            contentPadding = padding,
        )
    }
}
