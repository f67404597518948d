/*
 * Renders one row of a lazy catalogue list. Given a row index, it looks up the catalogue id, picks
 * an icon for it and passes the id's title, licence and description to SourceCard. Both the action
 * button and a tap on the card call onBrowseCatalog with that id.
 */
package fr.welvanix.noxely.ui.sources

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Search
import androidx.compose.runtime.Composable
import fr.welvanix.noxely.sources.CatalogId

class CatalogItemContent(
    private val items: List<CatalogId>,
    private val onBrowseCatalog: (CatalogId) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the list lookup throws.
        val id = items[index]
        // Three catalogues get their own icon, and any other id falls back to the Public icon.
        val icon =
            when (id) {
                CatalogId.LIBRIVOX -> Icons.AutoMirrored.Rounded.MenuBook

                CatalogId.WIKIMEDIA -> Icons.Rounded.LibraryMusic

                CatalogId.UNDERGROUND -> Icons.Rounded.Headphones

                else -> Icons.Rounded.Public
            }
        // The licence text fills the count slot, so this card shows a licence where other cards
        // show a number.
        SourceCard(
            icon = icon,
            title = id.title,
            count = id.license,
            description = id.description,
            actionLabel = "Parcourir",
            actionIcon = Icons.Rounded.Search,
            onAction = { onBrowseCatalog(id) },
            onOpen = { onBrowseCatalog(id) },
        )
    }
}
