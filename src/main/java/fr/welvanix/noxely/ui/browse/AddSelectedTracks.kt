/*
 * Turns the selection into library additions: it takes the selected tracks, adds them, starts a
 * download for each, then clears the adding flag and the selection before reporting.
 */
package fr.welvanix.noxely.ui.browse

import androidx.compose.runtime.MutableState

import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry

/** Ajoute les pistes sélectionnées à la bibliothèque et lance leur téléchargement. */
internal suspend fun addSelectedTracks(
    container: AppContainer,
    onMessage: (String) -> Unit,
    tracks: MutableState<List<MediaEntry>>,
    selection: MutableState<Set<String>>,
    adding: MutableState<Boolean>,
) {
    // The result keeps the order of tracks, and selected ids with no matching track are dropped.
    val selected = tracks.value.filter { it.id in selection.value }
    val count = container.imported.add(selected)
    selected.forEach { container.downloads.download(it) }
    setAdding(adding, false)
    setSelectedIds(selection, emptySet())
    // A count of zero from add() gives the "already in the library" message.
    onMessage(if (count == 0) "Ces pistes sont déjà dans la bibliothèque" else "$count piste(s) ajoutées, téléchargement lancé")
}
