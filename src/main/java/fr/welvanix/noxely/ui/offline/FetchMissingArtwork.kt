/*
 * Refreshes the local library, looks up artwork for a capped number of cached entries whose
 * artwork URI is null or blank, stores each hit, then clears the busy flag and sets a French note.
 */
package fr.welvanix.noxely.ui.offline

import androidx.compose.runtime.MutableState

import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry

internal suspend fun fetchMissingArtwork(
    container: AppContainer,
    cached: List<MediaEntry>,
    refreshing: MutableState<Boolean>,
    refreshNote: MutableState<String?>,
) {
    container.library.refreshLocal()
    val missing = cached.filter { it.artworkUri.isNullOrBlank() }
    var added = 0
    // At most 25 lookups per refresh
    for (e in missing.take(MAX_ARTWORK_LOOKUPS)) {
        container.artwork.find(e)?.let { container.imported.setArtwork(e.id, it); added++ }
    }
    refreshing.value = false
    // With 30 missing and none found, the note reports all 30 even though only the capped subset
    // was looked up; any hit reports the added count instead.
    refreshNote.value = when {
        missing.isEmpty() -> "Tout est à jour"
        added == 0 -> "Aucune pochette trouvée pour ${missing.size} titre(s)"
        else -> "$added pochette(s) ajoutée(s)"
    }
}
