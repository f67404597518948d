package fr.welvanix.noxely.ui.playlists

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.welvanix.noxely.AppContainer
import kotlinx.coroutines.launch

/** Liste des playlists. */
@Composable
fun PlaylistsScreen(
    container: AppContainer,
    onOpen: (String) -> Unit,
    contentPadding: PaddingValues,
) {
    // Collection stops while the lifecycle is below STARTED, so the list may lag until the screen
    // is visible again.
    val playlists by container.playlists.playlists.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var showCreate by remember { mutableStateOf(false) }
    // Holds the id awaiting confirmation; null means no delete dialog, and only one deletion can
    // be pending at a time.
    var pendingDelete by remember { mutableStateOf<String?>(null) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        item {
            PlaylistsHeader { showCreate = true }
        }

        // The header stays visible even when the list is empty, so the create button is always
        // reachable.
        if (playlists.isEmpty()) {
            item { EmptyPlaylistsLabel() }
        }

        // Keying rows by id keeps each row's state attached to its playlist when items are
        // inserted or removed; ids must be unique or LazyColumn throws.
        items(playlists, key = { it.id }) { playlist ->
            PlaylistRow(
                playlist = playlist,
                onOpen = { onOpen(playlist.id) },
                onRequestDelete = { pendingDelete = playlist.id },
            )
        }
    }

    // ---- Dialog: créer ----
    if (showCreate) {
        // Le nom saisi n'est conservé que tant que le dialogue est affiché
        var createName by remember { mutableStateOf("") }
        // Dismissing by tapping outside discards the typed name, because createName leaves
        // composition with the dialog.
        AlertDialog(
            onDismissRequest = { showCreate = false },
            confirmButton = {
                CreatePlaylistButton(
                    scope = scope,
                    container = container,
                    createName = createName,
                    onDone = {
                        createName = ""
                        showCreate = false
                    },
                )
            },
            dismissButton = {
                TextButton(onClick = { showCreate = false }) { CreateDialogDismissLabel() }
            },
            title = { CreatePlaylistTitle() },
            text = {
                OutlinedTextField(
                    value = createName,
                    onValueChange = { createName = it },
                    placeholder = { NamePlaceholder() },
                    singleLine = true,
                )
            },
        )
    }

    // ---- Dialog: supprimer (confirmation) ----
    pendingDelete?.let { id ->
        val name = container.playlists.playlist(id)?.name.orEmpty()
        // The title reads the name once per recomposition; if the playlist is already gone, the
        // name falls back to an empty string and the dialog still shows.
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { container.playlists.deletePlaylist(id) }
                    pendingDelete = null
                }) { DeleteConfirmLabel() }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { DeleteDismissLabel() }
            },
            title = { Text("Supprimer « $name » ?") },
            text = { DeleteDialogText() },
        )
    }
}
