/*
 * Renders the playlist screen as a lazy list: a header with a create button, an empty-state
 * message when there are no playlists, then one row per playlist, with two dialogs shown after the
 * list. Playlists are collected from the container as lifecycle-aware state, so the list
 * recomposes whenever that source emits. Creation is driven by a boolean flag, while deletion is
 * driven by a nullable playlist held in state that every row receives. When a row sets that value,
 * the confirmation dialog appears. Both creation and deletion run in a coroutine scope owned by
 * this composition.
 */
package fr.welvanix.noxely.ui.playlists

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.Playlist
import kotlinx.coroutines.launch

/** Liste des playlists. */
@Composable
fun PlaylistsScreen(
    container: AppContainer,
    onOpen: (String) -> Unit,
    contentPadding: PaddingValues,
) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, so the
    // list only updates while the screen is visible.
    val playlists by container.playlists.playlists.collectAsStateWithLifecycle()
    // Jobs launched from this scope are cancelled when the screen leaves composition, including a
    // delete or create still in progress.
    val scope = rememberCoroutineScope()
    var showCreate by remember { mutableStateOf(false) }
    // Holds the playlist awaiting confirmation; null means no delete dialog, and only one deletion can
    // be pending at a time.
    val pendingDeletion = remember { mutableStateOf<Playlist?>(null) }
    // Delegates to the same state object passed to each row, so a write from a row and a write
    // here both drive the delete dialog below.
    var pendingDelete by pendingDeletion

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The header is a list item rather than a fixed bar, so it scrolls away with the
        // playlists.
        item {
            PlaylistsHeader { showCreate = true }
        }

        // The header stays visible even when the list is empty, so a playlist can still be created
        // from the empty state.
        if (playlists.isEmpty()) {
            item { EmptyPlaylistsLabel() }
        }

        // Items are addressed by index, and the key and content type are derived from the playlist
        // at that index. Keys built from ids must be unique, otherwise the LazyColumn throws at
        // runtime.
        items(
            count = playlists.size,
            key = PlaylistItemKey({ it.id }, playlists),
            contentType = PlaylistItemContentType(NullContentType, playlists),
        ) { index ->
            PlaylistItem(
                index = index,
                items = playlists,
                onOpen = { onOpen(it.id) },
                pendingDelete = pendingDeletion,
            )
        }
    }

    // ---- Dialog: créer ----
    if (showCreate) {
        // Le nom saisi n'est conservé que tant que le dialogue est affiché
        var createName by remember { mutableStateOf("") }
        // On success, onDone clears the typed name and closes the dialog. Dismissing instead only
        // hides the dialog, and the remembered name is dropped with it.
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
    pendingDelete?.id?.let { id ->
        val name = container.playlists.playlist(id)?.name.orEmpty()
        // The name is looked up again by id, so a playlist that has already vanished shows an
        // empty name. Confirming clears the pending value right away without waiting for the
        // launched deletion, which closes the dialog immediately.
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { deletePlaylist(container, id) }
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

@Composable
private fun PlaylistsHeader(onCreate: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes the title take the remaining width, which pushes the button to the
        // row's end.
        Text("Playlists", style = MaterialTheme.typography.displaySmall, modifier = Modifier.weight(1f))
        FilledTonalButton(onClick = onCreate) {
            // The icon has no description because the adjacent "Nouvelle" text already labels the
            // button.
            Icon(Icons.Rounded.Add, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text("Nouvelle")
        }
    }
}

@Composable
private fun EmptyPlaylistsLabel() {
    Text(
        "Aucune playlist pour l'instant. Créez-en une, puis ajoutez-y des médias depuis la bibliothèque.",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(vertical = 24.dp),
    )
}

/**
 * These small composables only hold the fixed French strings used by the dialogs.
 */
@Composable
private fun CreatePlaylistTitle() = Text("Nouvelle playlist")

@Composable
private fun NamePlaceholder() = Text("Nom de la playlist")

@Composable
private fun CreateDialogDismissLabel() = Text("Annuler")

@Composable
private fun DeleteConfirmLabel() = Text("Supprimer")

@Composable
private fun DeleteDismissLabel() = Text("Annuler")

@Composable
private fun DeleteDialogText() = Text("Les médias restent dans la bibliothèque ; seule la playlist est effacée.")
