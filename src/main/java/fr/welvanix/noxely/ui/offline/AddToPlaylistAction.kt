/*
 * Binds one entry to a playlist callback as a no-argument action that forwards it.
 */
package fr.welvanix.noxely.ui.offline

import fr.welvanix.noxely.model.MediaEntry

private class AddToPlaylistAction(
    private val onAddToPlaylist: (MediaEntry) -> Unit,
    private val entry: MediaEntry,
) : () -> Unit {
    override fun invoke() {
        onAddToPlaylist(entry)
    }
}
