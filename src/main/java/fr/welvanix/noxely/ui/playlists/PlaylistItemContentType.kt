package fr.welvanix.noxely.ui.playlists

import fr.welvanix.noxely.model.Playlist

// Maps a list index to the content type of the playlist at that position.
fun PlaylistItemContentType(contentType: (Playlist) -> Any?, items: List<Playlist>): (Int) -> Any? =
    { index: Int -> contentType(items[index]) }
