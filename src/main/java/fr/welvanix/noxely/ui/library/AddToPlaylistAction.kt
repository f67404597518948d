/*
 * Wraps a playlist-add callback and one entry into a no-argument action that passes that same
 * entry when invoked.
 */
package fr.welvanix.noxely.ui.library

import fr.welvanix.noxely.model.MediaEntry

internal class AddToPlaylistAction(
    private val onAddToPlaylist: (MediaEntry) -> Unit,
    private val entry: MediaEntry,
) : () -> Unit {
    override fun invoke() {
        onAddToPlaylist(entry)
    }
}
