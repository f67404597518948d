/*
 * Shows the offline downloads screen: a storage summary header, then every library entry that has
 * a download state or is a recording, with confirmation dialogs for deleting one recording or
 * clearing all downloads. Entries come from the library and states from the download manager, both
 * collected with lifecycle awareness. The screen creates the mutable state objects itself and
 * passes them to child composables. Children request an action by setting that state, and the
 * dialogs here read it. Disk usage is measured off the main thread into cacheSize.
 */
package fr.welvanix.noxely.ui.offline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.model.SourceKind
import fr.welvanix.noxely.ui.components.formatBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Internal, so it is visible across the whole module.
 */
internal const val MAX_ARTWORK_LOOKUPS = 25

@Composable
fun DownloadsScreen(
    container: AppContainer,
    currentMediaId: String?,
    onPlay: (List<MediaEntry>, Int) -> Unit,
    onAddToPlaylist: (MediaEntry) -> Unit,
    contentPadding: PaddingValues
) {
    val entries by container.library.entries.collectAsStateWithLifecycle()
    // The State object is kept as well as delegated so it can be handed down to
    // DownloadsItemContent.
    val offlineStates = container.downloads.states.collectAsStateWithLifecycle()
    val states by offlineStates
    // Each MutableState is kept both as an object for children to write and as a local delegate,
    // so both sides see the same value.
    val clearRequest = remember { mutableStateOf(false) }
    var confirmClear by clearRequest
    val pendingRecordingDelete = remember { mutableStateOf<MediaEntry?>(null) }
    var pendingDelete by pendingRecordingDelete
    val refreshing = remember { mutableStateOf(false) }
    val refreshNote = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds 0 until the first measurement in the effect below finishes.
    val cacheSize = remember { mutableLongStateOf(0L) }

    // Recomputed only when entries or states change. It keeps entries that have a download state
    // or are recordings. The sort puts active downloads first, and because the sort is stable the
    // library order holds otherwise. Example: [A no state, B complete, C active, D recording]
    // becomes [C, B, D].
    val items = remember(entries, states) {
        entries
            .filter { states[it.id] != null || it.source == SourceKind.RECORDING }
            .sortedByDescending { states[it.id]?.isActive == true }
    }
    val recordings = items.filter { it.source == SourceKind.RECORDING }
    // Recordings count as available even when they have no download state.
    val completed = items.count { states[it.id]?.isComplete == true || it.source == SourceKind.RECORDING }
    val running = items.count { states[it.id]?.isActive == true }

    // Recalcule l'espace occupé hors du thread principal.
    LaunchedEffect(states, recordings) {
        // The cache size is read from disk, so it runs on the IO dispatcher; the effect restarts
        // whenever states or the recording list change, dropping a measurement that is still
        // running.
        cacheSize.longValue = withContext(Dispatchers.IO) { totalCacheSize(container, recordings) }
    }

    // A single LazyColumn holds the header, the empty placeholder and the rows, so they scroll
    // together.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The header is always the first item, even when the list is empty.
        item {
            DownloadsContent(
                completed, running, scope, container, items, cacheSize, refreshing, refreshNote, clearRequest,
            )
        }

        // The placeholder appears below the header only when no entry passed the filter.
        if (items.isEmpty()) {
            item { EmptyOffline() }
        }

        // Keying by id keeps each row's state when the sort moves it. LazyColumn requires these
        // ids to be unique.
        items(
            items = items,
            key = { it.id }
        ) { entry ->
            DownloadsItemContent(
                items,
                offlineStates,
                currentMediaId.orEmpty(),
                { e, queue -> onPlay(queue, queue.indexOf(e)) },
                items,
                container,
                onAddToPlaylist,
                pendingRecordingDelete,
            )(this, items.indexOf(entry))
        }
    }

    // Shown while a child has stored an entry in pendingRecordingDelete. The entry is captured
    // here, so the deletion still has it after the state is reset to null.
    pendingDelete?.let { entry ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { forgetDownload(context, entry, container) }
                    pendingDelete = null
                }) { Text("Supprimer") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Annuler") } },
            title = { Text("Supprimer l'enregistrement ?") },
            text = { Text("« ${entry.title} » sera effacé de l'appareil. Cette action est définitive : un enregistrement ne se retélécharge pas.") }
        )
    }
    // clearRequest is handed to DownloadsContent. This block only reads it and resets it to false.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = {
                    container.downloads.removeAll()
                    confirmClear = false
                }) { Text("Tout effacer") }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Annuler") } },
            title = { Text("Effacer toutes les vidéos mises de côté ?") },
            text = { Text("Elles devront être re-téléchargées pour être lues hors connexion.") }
        )
    }
}

/**
 * A stateless summary card. The caller supplies every value and handles both clicks.
 */
@Composable
internal fun StorageCard(
    cacheSize: Long,
    completed: Int,
    running: Int,
    refreshing: Boolean,
    note: String?,
    onClear: () -> Unit,
    onRefresh: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.primaryContainer
    ) {
        Column {
            Row(
                modifier = Modifier.padding(20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A weight of 1 makes the text take the leftover width, which pushes the buttons
                // to the end of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(formatBytes(cacheSize), style = MaterialTheme.typography.headlineMedium)
                    Text(
                        buildString {
                            append("$completed élément(s) disponibles sans réseau")
                            // The suffix appears only when something is running. For example,
                            // completed 3 and running 1 gives "3 élément(s) disponibles sans
                            // réseau · 1 en cours".
                            if (running > 0) append(" · $running en cours")
                        },
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // The spinner replaces the refresh button, so a refresh cannot be started again
                // until refreshing turns false.
                if (refreshing) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                } else {
                    IconButton(onClick = onRefresh) { Icon(Icons.Rounded.Refresh, null) }
                }
                // The clear button is hidden when nothing is stored or downloading.
                if (completed > 0 || running > 0) {
                    TextButton(onClick = onClear) { Text("Libérer") }
                }
            }
            // The note row, with its bottom padding, is added only when a note exists.
            if (note != null) {
                Text(
                    note,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 14.dp)
                )
            }
        }
    }
}

/**
 * The placeholder shown under the header when no download or recording qualifies.
 */
@Composable
private fun EmptyOffline() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 56.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                Icons.Rounded.CloudOff,
                null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The spacers put fixed gaps between the icon, the title and the hint.
            Spacer(Modifier.size(12.dp))
            Text("Rien de mis de côté", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.size(6.dp))
            Text(
                "Appuyez sur l'icône de téléchargement d'un média distant pour le garder hors connexion.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }
    }
}
