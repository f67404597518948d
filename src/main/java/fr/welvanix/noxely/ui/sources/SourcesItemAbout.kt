/*
 * Builds the fixed "À propos" card, whose title, version label and description are literals. The
 * action button and a tap on the card both call onOpenAbout.
 */
package fr.welvanix.noxely.ui.sources

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.runtime.Composable

/**
 * Carte « À propos ».
 */
internal class SourcesItemAbout(
    private val onOpenAbout: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Slot() {
        // The version text is a literal string, so it must be edited here by hand.
        SourceCard(
            icon = Icons.Rounded.Info,
            title = "À propos",
            count = "Version 1.7.0",
            description =
                "Ce que fait Noxely, ce qu'elle garantit, avec quoi elle est faite et qui en répond.",
            actionLabel = "Ouvrir",
            onAction = onOpenAbout,
            onOpen = onOpenAbout,
        )
    }
}
