/*
 * Suspends while the container's playlists store deletes the playlist with that id.
 */
package fr.welvanix.noxely.ui.playlists

import fr.welvanix.noxely.AppContainer

internal suspend fun deletePlaylist(container: AppContainer, id: String) {
    container.playlists.delete(id)
}
