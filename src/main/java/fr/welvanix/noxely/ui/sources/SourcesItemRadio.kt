/*
 * Builds the single radio card. On each composition it counts recorded entries from the shared
 * entries state, and it sends both the action button and a card tap to onBrowseRadio.
 */
package fr.welvanix.noxely.ui.sources

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.model.SourceKind

/**
 * Carte radio : direct et enregistrements en une seule carte. Affiche le
 * nombre d'enregistrements s'il y en a.
 */
internal class SourcesItemRadio(
    private val onBrowseRadio: () -> Unit,
    private val entries: State<List<MediaEntry>>,
) {
    @Composable
    fun LazyItemScope.Slot() {
        // Only entries whose source is RECORDING are counted. Two such entries give "2
        // enregistrement(s)", and zero shows the generic live-and-record label instead. Reading
        // entries.value here lets the count follow list changes.
        val recordings = entries.value.count { it.source == SourceKind.RECORDING }
        SourceCard(
            icon = Icons.Rounded.Radio,
            title = "Radio",
            count = if (recordings > 0) "$recordings enregistrement(s)" else "Direct et enregistrement",
            description =
                "Les stations les plus écoutées. À suivre en direct, ou à enregistrer pour l'écouter plus tard.",
            actionLabel = "Ouvrir la radio",
            onAction = onBrowseRadio,
            onOpen = onBrowseRadio,
        )
    }
}
