/*
 * Shows the tracks of the catalog item currently opened in the container, loads them through the
 * catalog registered for catalogId, and lets the user tick tracks and act on that selection. A
 * LaunchedEffect keyed on the item id fetches the tracks and fills either the track list or an
 * error message, while a loading flag chooses between spinner, message and list. The track list,
 * the selected id set and the busy flag are each held in a MutableState that is passed whole to
 * AllToggleLabel, LazyTrackItem and addSelectedTracks, so those helpers read and write the same
 * values the screen draws from. TrackRow draws a single track line with its play state, metadata
 * and checkbox.
 */
package fr.welvanix.noxely.ui.browse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.PlayCircleOutline
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.sources.CatalogId
import fr.welvanix.noxely.ui.components.formatBytes
import fr.welvanix.noxely.ui.components.formatDuration
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogItemScreen(
    container: AppContainer,
    catalogId: CatalogId,
    currentMediaId: String?,
    onBack: () -> Unit,
    onMessage: (String) -> Unit,
    contentPadding: PaddingValues,
) {
    // The item is read from the container on each composition; when it is null the effect below
    // calls onBack and loading stays true, so only the spinner and the fallback title show
    // meanwhile.
    val item = container.openedCatalogItem
    val scope = rememberCoroutineScope()
    // Each state is kept both as its holder object and as a delegated var, so the screen can use
    // the plain value while the holder is handed to helpers that must see and change the same
    // state.
    val trackState = remember { mutableStateOf<List<MediaEntry>>(emptyList()) }
    var tracks by trackState
    val selection = remember { mutableStateOf<Set<String>>(emptySet()) }
    var selected by selection
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val adding = remember { mutableStateOf(false) }
    var busy by adding

    // Keyed on the item id, so opening a different item restarts the load and cancels any fetch
    // still running for the previous one.
    LaunchedEffect(item?.id) {
        if (item == null) {
            onBack()
            return@LaunchedEffect
        }
        loading = true
        // getValue throws when catalogId has no entry in container.catalogs, so the effect fails
        // instead of showing the error text.
        val catalog = container.catalogs.getValue(catalogId)
        // Both branches clear loading; a failure shows the exception message, or the fixed
        // fallback text when the message is null.
        catalog.tracks(item)
            .onSuccess {
                tracks = it
                // An empty but successful result is shown as an error, so the list branch is never
                // reached with zero tracks.
                error = if (it.isEmpty()) "Aucune piste lisible" else null
                loading = false
            }
            .onFailure { error = it.message ?: "Contenu illisible" ; loading = false }
    }

    // Tracks without a size count as zero; selecting sizes 1000, null and 500 gives 1500, and a
    // total of 0 makes the bar label drop the size.
    val selectedBytes = remember(tracks, selected) {
        tracks.filter { it.id in selected }.sumOf { it.sizeBytes ?: 0L }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            TopAppBar(
                title = { Text(item?.title ?: "Pistes", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
                actions = {
                    if (tracks.isNotEmpty()) {
                        // A full selection is replaced by the empty set, and anything else becomes
                        // every track id.
                        TextButton(onClick = {
                            selected = if (selected.size == tracks.size) emptySet()
                            else tracks.mapTo(linkedSetOf()) { it.id }
                        }) { AllToggleLabel(selection, trackState)(this) }
                    }
                },
            )
            if (tracks.isNotEmpty()) {
                // With every size null the total is 0 and the size part is left out, giving for
                // example "3 piste(s) · appuyez pour écouter en ligne".
                val totalBytes = tracks.sumOf { it.sizeBytes ?: 0L }
                Text(
                    buildString {
                        append("${tracks.size} piste(s)")
                        if (totalBytes > 0) append(" · ${formatBytes(totalBytes)} au total")
                        append(" · appuyez pour écouter en ligne")
                    },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            when {
                // Loading is checked before error, so an error message only replaces the spinner
                // once the fetch has finished.
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // Error is a delegated var, so it cannot be smart-cast; the !! relies on the null
                // check just made in this branch.
                error != null -> Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                    Text(
                        error!!,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                else -> LazyColumn(
                    contentPadding = PaddingValues(bottom = contentPadding.calculateBottomPadding()),
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Rows are keyed by track id, and Compose rejects duplicate keys, so track ids
                    // must be unique within the list.
                    items(tracks.size, key = { tracks[it].id }) { LazyTrackItem(tracks, currentMediaId, container, selection, trackState)(this, it) }
                    item {
                        // Adds room below the last row, because SelectionBar is drawn over the
                        // bottom of the list in the same Box.
                        Spacer(Modifier.height(88.dp))
                    }
                }
            }
        }
        // The label shows the selected size only when it is above zero; the clear action empties
        // the selection.
        SelectionBar(
            selected.size,
            if (selectedBytes > 0) "Garder ${formatBytes(selectedBytes)}" else "Garder",
            false,
            { selected = emptySet() },
            {
                // busy is set before launching, so the bar receives the busy state on the next
                // composition, and the adding holder is passed so the coroutine works with that
                // same flag.
                busy = true
                // The ids are read when the coroutine runs, so a selection change made while busy
                // would still be picked up here.
                scope.launch { addSelectedTracks(container, onMessage, trackState, selection, adding) }
            },
            Modifier
                .align(Alignment.BottomCenter)
                .padding(contentPadding),
            busy = busy,
        )
    }
}

@Composable
internal fun TrackRow(
    track: MediaEntry,
    playing: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onToggle: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = MaterialTheme.shapes.small,
        color = when {
            // Playing is checked first, so a track that is both playing and selected gets the
            // primary container colour.
            playing -> MaterialTheme.colorScheme.primaryContainer
            selected -> MaterialTheme.colorScheme.secondaryContainer
            else -> MaterialTheme.colorScheme.surface
        },
    ) {
        Row(
            Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (playing) Icons.Rounded.GraphicEq else Icons.Rounded.PlayCircleOutline,
                contentDescription = if (playing) "En lecture" else "Écouter en ligne",
                tint = if (playing) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(track.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                // Zero or missing values are dropped; a track with durationMs 0 and sizeBytes null
                // yields an empty string and shows "Taille inconnue".
                val meta = listOfNotNull(
                    track.durationMs.takeIf { it > 0 }?.let { formatDuration(it) },
                    track.sizeBytes?.takeIf { it > 0 }?.let { formatBytes(it) },
                ).joinToString(" · ")
                Text(
                    meta.ifBlank { "Taille inconnue" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The new checked value is ignored and only onToggle is called, so whether the row
            // counts as selected is decided by the caller's state, not by the checkbox.
            Checkbox(checked = selected, onCheckedChange = { onToggle() })
        }
    }
}
