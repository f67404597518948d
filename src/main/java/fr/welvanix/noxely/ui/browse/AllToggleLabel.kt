/*
 * Picks the text of the select-all toggle by comparing the selection with the track list.
 */
package fr.welvanix.noxely.ui.browse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import fr.welvanix.noxely.model.MediaEntry

/** Libellé du bouton "tout (dé)cocher" : "Aucune" quand toutes les pistes sont sélectionnées. */
internal class AllToggleLabel(
    private val selection: MutableState<Set<String>>,
    private val tracks: MutableState<List<MediaEntry>>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Only the sizes are compared: with 3 tracks, 3 selected ids show "Aucune" and 2 show
        // "Toutes".
        Text(if (selectedIds(selection).size == trackList(tracks).size) "Aucune" else "Toutes")
    }
}
