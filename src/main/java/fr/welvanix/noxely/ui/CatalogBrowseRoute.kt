/*
 * Resolves the catalog named in the back-stack entry, shows its browse screen, and opens an item
 * by storing it on the shared container before navigating to that catalog's item route.
 */
package fr.welvanix.noxely.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.sources.CatalogId
import fr.welvanix.noxely.ui.browse.CatalogBrowseScreen

internal class CatalogBrowseRoute(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val padding: PaddingValues,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Falls back to the archive catalog when the route has no argument.
        val id = CatalogId.valueOf(entry.arguments?.getString("catalog") ?: "ARCHIVE")
        // The item route path carries only the catalog name, so the clicked item travels through
        // container.openedCatalogItem, which is written before navigate is called.
        CatalogBrowseScreen(
            container = container,
            catalogId = id,
            onBack = popBackStackAction(navController),
            onItemClick = { item ->
                container.openedCatalogItem = item
                navController.navigate("catalog/${id.name}/item")
            },
            contentPadding = padding,
        )
    }
}
