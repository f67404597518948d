/*
 * Shows one playlist's tracks, resolved against the media library, with buttons to play, download
 * or remove each track. PlaylistDetailScreen collects the playlist, library and download-state
 * flows from the container and rebuilds the track list whenever the playlist or the library
 * changes. Playback and navigation are passed back to the caller through onPlay and onBack.
 * Removing a track goes through the playlist store, and its emitted update then flows back into
 * this screen.
 */
package fr.welvanix.noxely.ui.playlists

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.ui.components.MediaRow
import kotlinx.coroutines.launch

/**
 * Takes currentMediaId to highlight the playing row. Takes contentPadding so the list's last rows
 * clear any bottom bar owned by the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistDetailScreen(
    container: AppContainer,
    playlistId: String,
    currentMediaId: String?,
    onBack: () -> Unit,
    onPlay: (List<MediaEntry>, Int, String?) -> Unit,
    contentPadding: PaddingValues,
) {
    // These flows are collected with lifecycle awareness, so collection pauses while the screen is
    // below the STARTED state.
    val playlists by container.playlists.playlists.collectAsStateWithLifecycle()
    val entries by container.library.entries.collectAsStateWithLifecycle()
    val offlineStates by container.downloads.states.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // If no playlist matches, for example because it was deleted, this is null: the title falls
    // back to "Playlist" and tracks is empty.
    val playlist = playlists.firstOrNull { it.id == playlistId }
    // On garde l'ordre de la playlist et on ignore les médias supprimés de la bibliothèque.
    val tracks = remember(playlist, entries) {
        // Each stored id is looked up in the library in turn. For ids [a, x, b] where x is no
        // longer in the library, the result is [entryA, entryB].
        playlist?.entryIds?.mapNotNull { id -> entries.firstOrNull { it.id == id } }.orEmpty()
    }
    // Only the bottom inset of contentPadding is kept; the other sides are not applied here.
    val listPadding = PaddingValues(bottom = contentPadding.calculateBottomPadding())

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = {
                Text(
                    playlist?.name ?: "Playlist",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, null) } },
        )

        if (tracks.isNotEmpty()) {
            Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                // Plays the whole resolved list from index 0 and passes the playlist name as the
                // queue label.
                Button(onClick = { onPlay(tracks, 0, playlist?.name) }) {
                    Icon(Icons.Filled.PlayArrow, null)
                    Spacer(Modifier.width(6.dp))
                    Text("Tout lire")
                }
            }
        }

        // The empty message also covers a playlist whose ids all point to removed media.
        if (tracks.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Cette playlist est vide. Appuyez longuement sur un média de la bibliothèque pour l'y ajouter.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.padding(horizontal = 16.dp),
                contentPadding = listPadding,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keying rows by media id lets rows keep their identity when a track is removed
                // above them.
                items(tracks, key = { it.id }) { entry ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        MediaRow(
                            entry = entry,
                            state = offlineStates[entry.id],
                            isCurrent = entry.id == currentMediaId,
                            onClick = { onPlay(tracks, tracks.indexOf(entry), playlist?.name) },
                            onDownload = { container.downloads.download(entry) },
                            onRemoveOffline = { container.downloads.remove(entry.id) },
                            modifier = Modifier.weight(1f),
                        )
                        // The removal runs in the composition's scope, so it is cancelled if the
                        // screen leaves composition. On success, the playlists flow emits and
                        // tracks is recomputed without this entry.
                        IconButton(onClick = { scope.launch { container.playlists.remove(playlistId, entry.id) } }) {
                            Icon(Icons.Filled.Close, contentDescription = "Retirer de la playlist")
                        }
                    }
                }
            }
        }
    }
}
