package fr.welvanix.noxely.ui.playlists

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.welvanix.noxely.model.Playlist

@Composable
internal fun PlaylistItem(
        index: Int,
        items: List<Playlist>,
        onOpen: (Playlist) -> Unit,
        pendingDelete: MutableState<Playlist?>,
) {
    // Throws if index is outside items; callers must pass a position within the current list.
    val pl = items[index]
    // Remembered per handler and playlist, so the click action is rebuilt only when either one
    // changes.
    val onClick = remember(onOpen, pl) { openPlaylistAction(onOpen, pl) }
    // Full-width clickable card that opens the playlist; its content receives pendingDelete so a
    // delete request can be recorded.
    Surface(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 1.dp,
    ) { playlistItemContent(pl, pendingDelete) }
}
