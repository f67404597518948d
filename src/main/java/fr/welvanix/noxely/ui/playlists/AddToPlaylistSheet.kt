package fr.welvanix.noxely.ui.playlists

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.model.Playlist
import kotlinx.coroutines.launch

/** Menu « Ajouter à une playlist » : choisir une playlist ou en créer une pour y ranger l'entrée. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddToPlaylistSheet(
    container: AppContainer,
    entry: MediaEntry,
    onDismiss: () -> Unit,
    notify: (String) -> Unit,
) {
    // Collected live, so a playlist created from this sheet appears in the list as soon as the
    // store emits it.
    val playlists by container.playlists.playlists.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var newName by remember { mutableStateOf("") }
    // The sheet leaves composition on dismiss, which cancels this scope, so it is dismissed only
    // once the store has saved the change.
    val addTo = { target: suspend () -> Playlist ->
        scope.launch {
            // Creation runs inside the same coroutine. If it or the add throws, neither the notice
            // nor the dismissal happens.
            val playlist = target()
            // The entry is added to the playlist that target resolves to, whether picked or just
            // created.
            container.playlists.add(playlist.id, listOf(entry.id))
            notify("Ajouté à « ${playlist.name} »")
            // Dismissal comes last because it cancels this scope; calling it earlier could drop
            // the save.
            onDismiss()
        }
        Unit
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text(
            "Ajouter à une playlist",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
        )
        Text(
            entry.title,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 24.dp),
        )
        LazyColumn(modifier = Modifier.padding(vertical = 8.dp)) {
            // Playlist ids must be unique, since they are the lazy-list keys.
            items(playlists, key = { it.id }) { playlist ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { addTo { playlist } }
                        .padding(horizontal = 24.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.AutoMirrored.Rounded.PlaylistAdd, contentDescription = null)
                    Spacer(Modifier.width(16.dp))
                    Text(playlist.name, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                    // This shows the number of ids the playlist holds before this entry is added.
                    Text(
                        "${playlist.entryIds.size}",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        Row(
            modifier = Modifier.padding(start = 24.dp, end = 16.dp, bottom = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = newName,
                onValueChange = { newName = it },
                placeholder = { Text("Nouvelle playlist") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.size(8.dp))
            // A blank name still creates one: the store names it « Sans titre ».
            TextButton(onClick = { addTo { container.playlists.create(newName) } }) { Text("Créer") }
        }
    }
}
