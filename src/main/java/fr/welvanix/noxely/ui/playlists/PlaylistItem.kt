/*
 * Draws one playlist as a clickable card showing its name and entry count. PlaylistItem picks the
 * playlist by index and remembers an open action for it. It then hands the playlist to
 * playlistItemContent for the row. The delete button only writes the playlist into pendingDelete,
 * state owned by the caller.
 */
package fr.welvanix.noxely.ui.playlists

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.welvanix.noxely.model.Playlist

@Composable
internal fun PlaylistItem(
        index: Int,
        items: List<Playlist>,
        onOpen: (Playlist) -> Unit,
        pendingDelete: MutableState<Playlist?>,
) {
    // index must lie within items, or the lookup throws IndexOutOfBoundsException.
    val pl = items[index]
    // Keyed on onOpen and pl, so the same lambda is reused across recompositions until either one
    // changes.
    val onClick = remember(onOpen, pl) { openPlaylistAction(onOpen, pl) }
    Surface(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 1.dp,
    ) { playlistItemContent(pl, pendingDelete) }
}

/**
 * The playlist is captured when the action is built, so each call opens that playlist even if the
 * list changes later.
 */
internal fun openPlaylistAction(onOpen: (Playlist) -> Unit, playlist: Playlist): () -> Unit = { onOpen(playlist) }

/** The row inside the card: name, entry count and a delete button that asks for confirmation. */
@Composable
internal fun playlistItemContent(playlist: Playlist, pendingDelete: MutableState<Playlist?>) {
    Row(
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.AutoMirrored.Rounded.QueueMusic, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(14.dp))
        // Weight 1 gives this column the space left after the icon and the delete button, so a
        // long name is cut with an ellipsis instead of pushing the button out.
        Column(Modifier.weight(1f)) {
            Text(playlist.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                "${playlist.entryIds.size} média(s)",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Only marks this playlist in the shared state; nothing is deleted here.
        IconButton(onClick = { pendingDelete.value = playlist }) {
            Icon(Icons.Rounded.Delete, contentDescription = "Supprimer la playlist")
        }
    }
}
