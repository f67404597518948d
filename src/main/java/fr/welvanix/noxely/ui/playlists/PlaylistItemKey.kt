package fr.welvanix.noxely.ui.playlists

import fr.welvanix.noxely.model.Playlist

// Maps a list index to the key of the playlist at that position.
fun PlaylistItemKey(key: (Playlist) -> Any, items: List<Playlist>): (Int) -> Any =
    { index: Int -> key(items[index]) }
