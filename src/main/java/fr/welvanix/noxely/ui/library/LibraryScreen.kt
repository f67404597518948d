/*
 * Shows the media library as one scrolling list: a header with counts, a search field, filter
 * chips, an optional scan indicator and permission card, then the matching entries. Entries,
 * download states, scan status and the current player item come from flows on the container, and
 * the query and filter are kept as saveable local state. Each change to the entries, downloads,
 * query or filter recomputes the visible list from two predicates, and the header's offline count
 * reuses the offline predicate. Granting the media permission triggers a local refresh.
 */
package fr.welvanix.noxely.ui.library

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.library.LocalMediaScanner
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.model.MediaKind
import fr.welvanix.noxely.offline.OfflineState

@Composable
fun LibraryScreen(
    container: AppContainer,
    title: String?,
    onPlay: (List<MediaEntry>, Int) -> Unit,
    onAddToPlaylist: (MediaEntry) -> Unit,
    contentPadding: PaddingValues,
) {
    val entries by container.library.entries.collectAsStateWithLifecycle()
    // The State object is kept as well as the delegated map because the State itself is passed on
    // to each row.
    val downloadStates = container.downloads.states.collectAsStateWithLifecycle()
    val downloads by downloadStates
    val scanning by container.library.scanning.collectAsStateWithLifecycle()
    val playerState by container.player.state.collectAsStateWithLifecycle()

    var query by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableStateOf(LibraryFilter.ALL) }
    // This uses remember rather than rememberSaveable, so the permission is checked again from the
    // library whenever the screen is recreated, not restored from saved state.
    var hasPermission by remember { mutableStateOf(container.library.hasLocalPermission()) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        hasPermission = grants.values.any { it }
        if (hasPermission) container.library.refreshLocal()
    }
    // Refresh the local index whenever the permission is granted.
    LaunchedEffect(hasPermission) {
        if (hasPermission) container.library.refreshLocal()
    }

    // This list is recomputed only when one of these four keys changes, so typing a query does not
    // re-collect any flow.
    val visible = remember(entries, downloads, query, filter) {
        entries.filter { entry ->
            entry.matchesQuery(query) &&
                entry.matchesFilter(filter, downloads[entry.id])
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        item { LibraryHeader(entries, downloads) }

        item { SearchField(query = query, onQueryChange = { query = it }) }
        item {
            FilterRow(selected = filter, onSelect = { filter = it })
        }

        // The scan indicator and permission card are extra list items, so they scroll with the
        // content instead of staying pinned.
        if (scanning) item { ScanningIndicator() }

        if (!hasPermission) {
            item {
                PermissionCard(
                    onGrant = {
                        permissionLauncher.launch(LocalMediaScanner.requiredPermissions())
                    },
                )
            }
        }

        // searching is true whenever the library has entries. An empty result from a restrictive
        // filter with a blank query therefore shows the "no match" text, not the "empty library"
        // text.
        if (visible.isEmpty()) {
            item { EmptyState(searching = entries.isNotEmpty()) }
        }

        // LazyColumn needs item keys that are unique, so each entry id must appear only once in
        // entries. With stable keys, the scroll position follows an item when the list is
        // filtered.
        items(visible, key = { it.id }) { entry ->
            MediaItemContent(
                visible,
                playerState.mediaId.orEmpty(),
                onPlay,
                visible,
                container,
                onAddToPlaylist,
                downloadStates,
            )(this, visible.indexOf(entry))
        }
    }
}

/**
 * A blank query matches everything. Otherwise the trimmed query is compared in lowercase as a
 * substring of the title or subtitle. For example, " Jazz " matches the subtitle "Smooth jazz
 * trio".
 */
private fun MediaEntry.matchesQuery(query: String): Boolean =
    query.isBlank() ||
        title.lowercase().contains(query.trim().lowercase()) ||
        subtitle.lowercase().contains(query.trim().lowercase())

private fun MediaEntry.matchesFilter(
    filter: LibraryFilter,
    offline: OfflineState?,
): Boolean = when (filter) {
    LibraryFilter.ALL -> true
    LibraryFilter.AUDIO -> kind == MediaKind.AUDIO
    LibraryFilter.VIDEO -> kind == MediaKind.VIDEO
    // A non-remote entry always counts as offline. A remote entry counts only when its download
    // state exists and isComplete is true, so a missing state (null) or an unfinished download
    // leaves it out.
    LibraryFilter.OFFLINE -> !isRemote || offline?.isComplete == true
}

@Composable
internal fun PermissionCard(onGrant: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Column(Modifier.padding(20.dp)) {
            Text(
                text = "Accéder à vos médias",
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.size(6.dp))
            Text(
                text = "Noxely lit la musique et les vidéos déjà présentes sur " +
                    "l'appareil. Rien n'est envoyé ailleurs.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.size(14.dp))
            Button(onClick = onGrant) {
                Text("Autoriser")
            }
        }
    }
}

@Composable
internal fun EmptyState(searching: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 56.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                imageVector = Icons.Rounded.LibraryMusic,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.size(12.dp))
            Text(
                text = if (searching) "Rien ne correspond à cette recherche" else "Votre bibliothèque est vide",
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            if (!searching) {
                Spacer(Modifier.size(6.dp))
                Text(
                    text = "Ajoutez une source pour commencer à remplir votre cachette.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@Composable
private fun LibraryHeader(entries: List<MediaEntry>, downloads: Map<String, OfflineState>) {
    // Same rule as the « Hors ligne » filter: local entries and complete downloads.
    val offline = entries.count { it.matchesFilter(LibraryFilter.OFFLINE, downloads[it.id]) }
    Column(modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)) {
        Text(text = "Bibliothèque", style = MaterialTheme.typography.displaySmall)
        Text(
            text = "${entries.size} média(s) · $offline hors ligne",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun SearchField(query: String, onQueryChange: (String) -> Unit) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Rechercher un titre, un artiste…") },
        leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
        trailingIcon = {
            if (query.isNotEmpty()) {
                IconButton(onClick = { onQueryChange("") }) {
                    Icon(Icons.Rounded.Clear, contentDescription = "Effacer la recherche")
                }
            }
        },
        singleLine = true,
        shape = MaterialTheme.shapes.large,
    )
}

@Composable
private fun FilterRow(selected: LibraryFilter, onSelect: (LibraryFilter) -> Unit) {
    // The row scrolls horizontally, so chips that do not fit the width stay reachable.
    Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
        // One chip is drawn per LibraryFilter entry, in declaration order. The chip whose value
        // equals selected is shown as selected, and tapping a chip hands its value to onSelect.
        LibraryFilter.entries.forEach { filter ->
            FilterChip(
                selected = filter == selected,
                onClick = { onSelect(filter) },
                label = { Text(filter.label) },
                modifier = Modifier.padding(end = 8.dp),
            )
        }
    }
}

@Composable
private fun ScanningIndicator() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The small size and thin stroke keep the spinner in line with the body text beside it.
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text(
            text = "Analyse des médias de l'appareil…",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
