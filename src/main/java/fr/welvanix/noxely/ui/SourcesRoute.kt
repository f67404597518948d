/*
 * Shows the sources hub and links its four callbacks to navigation routes. Browse and catalog
 * build their paths from the name of the chosen SourceKind or CatalogId. Radio and about go to
 * fixed routes. Each callback is remembered per navController, so SourcesScreen gets the same
 * lambdas across recompositions.
 */
package fr.welvanix.noxely.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.SourceKind
import fr.welvanix.noxely.sources.CatalogId
import fr.welvanix.noxely.ui.sources.SourcesScreen

internal class SourcesRoute(
    private val container: AppContainer,
    private val padding: PaddingValues,
    private val notify: (String) -> Unit,
    private val navController: NavHostController,
) {

    /**
     * For example, choosing SourceKind.LOCAL navigates to "browse/LOCAL". SourceBrowseRoute then
     * reads "LOCAL" from the "source" argument and turns it back into the constant with valueOf.
     */
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) = SourcesScreen(
        container = container,
        padding = padding,
        notify = notify,
        onBrowse = remember(navController) { { kind: SourceKind ->
            navController.navigate("browse/" + kind.name) } },
        onCatalog = remember(navController) { { id: CatalogId ->
            navController.navigate("catalog/" + id.name) } },
        onRadio = remember(navController) { { navController.navigate("radio") } },
        onAbout = remember(navController) { { navController.navigate("about") } },
    )
}
