/*
 * Builds the podcast card, which offers two separate paths. The action button writes
 * ImportKind.RSS into the shared sheet state, while a tap on the card browses podcast sources
 * through onBrowseSource.
 */
package fr.welvanix.noxely.ui.sources

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Podcasts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import fr.welvanix.noxely.model.SourceKind

/**
 * Carte podcasts : nombre d'épisodes, ajout d'un flux RSS ou navigation.
 */
internal class SourcesItemPodcast(
    private val podcastCount: Int,
    private val onBrowseSource: (SourceKind) -> Unit,
    private val sheet: MutableState<ImportKind?>,
) {
    @Composable
    fun LazyItemScope.Slot() {
        SourceCard(
            icon = Icons.Rounded.Podcasts,
            title = "Podcast",
            count = "$podcastCount épisodes",
            description =
                "Un flux RSS. Les épisodes deviennent téléchargeables un par un.",
            actionLabel = "Ajouter un flux",
            onAction = { sheet.value = ImportKind.RSS },
            onOpen = { onBrowseSource(SourceKind.PODCAST) },
        )
    }
}
