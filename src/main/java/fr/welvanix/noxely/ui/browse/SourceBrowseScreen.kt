/*
 * Shows the media of a single source, with optional subtitle chips to narrow the list. It collects
 * the library entries and the download states as Compose state, then derives the source's entries,
 * the visible subset and the selectable subset through keyed remember blocks. Tapping a remote
 * entry that is not fully offline toggles it in a selection set. Tapping any other entry plays the
 * visible list from that entry. The overlaid SelectionBar downloads the selected visible entries
 * and then clears the set.
 */
package fr.welvanix.noxely.ui.browse

import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.model.SourceKind
import fr.welvanix.noxely.ui.components.MediaRow

/**
 * Écran de navigation dans les médias d'une source précise. Sélection multiple → téléchargement en lot.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SourceBrowseScreen(
    container: AppContainer,
    source: SourceKind,
    currentMediaId: String?,
    onBack: () -> Unit,
    onPlay: (List<MediaEntry>, Int) -> Unit,
    contentPadding: PaddingValues,
) {
    // Both flows are collected only while the lifecycle is at least STARTED, and each new value
    // recomposes and refreshes the derived lists below.
    val entries by container.library.entries.collectAsStateWithLifecycle()
    val offlineStates by container.downloads.states.collectAsStateWithLifecycle()
    // Recomputed only when the entries or the source change, so later filters work on this already
    // narrowed list.
    val sourceEntries = remember(entries, source) { entries.filter { it.source == source } }
    // Feeds the chip row, for example subtitles B, A, B give A, B.
    val subtitles = remember(sourceEntries) { sourceEntries.map { it.subtitle }.distinct().sorted() }
    // Null means no filter. It is saved across recreation, whereas the selection below is held
    // only in plain remember.
    var subtitle by rememberSaveable { mutableStateOf<String?>(null) }
    var selection by remember { mutableStateOf(setOf<String>()) }
    val visible = remember(sourceEntries, subtitle) {
        // With a filter set, only entries whose subtitle matches exactly are kept.
        subtitle?.let { s -> sourceEntries.filter { it.subtitle == s } } ?: sourceEntries
    }
    // The two offline checks together keep remote entries with no state or an incomplete download.
    // Local entries and finished downloads never enter the selection.
    val selectable = remember(visible, offlineStates) {
        visible.filter { it.isRemote && (offlineStates[it.id] == null || offlineStates[it.id]?.isComplete != true) }
    }
    // The list uses only the bottom inset, while the selection bar further down receives the whole
    // contentPadding.
    val listPadding = PaddingValues(bottom = contentPadding.calculateBottomPadding())

    // The Box lets the selection bar sit on top of the column, aligned to the bottom.
    Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(source.label) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour") } },
            actions = {
                if (selectable.isNotEmpty()) {
                    // Selecting all fills the selection with every selectable id, and a second tap
                    // clears it. The label and action follow whether every visible selectable id
                    // is held, so ids kept from another filter don't count.
                    val ids = selectable.map { it.id }.toSet()
                    val allSelected = selection.containsAll(ids)
                    TextButton(onClick = { selection = if (allSelected) emptySet() else ids }) {
                        Text(if (allSelected) "Aucun" else "Tout")
                    }
                }
            },
        )
        // Filtrage par sous-titre : n'afficher qu'un groupe précis de la source.
        if (subtitles.size > 1) {
            // The chips appear only when the source has at least two distinct subtitles.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Clears the filter, so the visible list falls back to every entry of the source.
                FilterChip(selected = subtitle == null, onClick = { subtitle = null }, label = { Text("Tout") })
                subtitles.forEach { s ->
                    FilterChip(selected = subtitle == s, onClick = { subtitle = s }, label = { Text(s) })
                }
            }
        }
        // This text is also shown when the source has entries but the current subtitle matches
        // none.
        if (visible.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Text(
                    "Aucun contenu pour cette source. Ajoutez-en depuis l'écran Sources.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            LazyColumn(
                Modifier.padding(horizontal = 16.dp),
                contentPadding = listPadding,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Rows are keyed by id so they keep their identity when states update. LazyColumn
                // requires these keys to be unique.
                items(visible, key = { it.id }) { entry ->
                    val selectableEntry = entry.isRemote && (offlineStates[entry.id] == null || offlineStates[entry.id]?.isComplete != true)
                    // A row gets a non-null selected flag only when its entry is selectable, and
                    // it uses that same test to choose between toggling and playing.
                    MediaRow(
                        entry = entry,
                        state = offlineStates[entry.id],
                        isCurrent = entry.id == currentMediaId,
                        onClick = {
                            if (selectableEntry) {
                                // A second tap on a selected entry removes its id from the set.
                                selection = if (entry.id in selection) selection - entry.id else selection + entry.id
                            } else {
                                // Plays the filtered list, not the whole source, starting at this
                                // entry's position in it.
                                onPlay(visible, visible.indexOf(entry))
                            }
                        },
                        onDownload = { container.downloads.download(entry) },
                        onRemoveOffline = { container.downloads.remove(entry.id) },
                        selected = if (selectableEntry) entry.id in selection else null,
                    )
                }
                // Espace pour que la dernière ligne ne reste pas sous la barre de sélection.
                item { Spacer(Modifier.height(80.dp)) }
            }
        }
    }
        // Only selected ids still in the visible list are downloaded. For example, if A is
        // selected under filter X and B under filter Y, a tap while Y is shown downloads only B,
        // and A is dropped when the set is cleared.
        SelectionBar(
            count = selection.size,
            actionLabel = "Télécharger",
            destructive = false,
            onCancel = { selection = emptySet() },
            onAction = {
                visible.filter { it.id in selection }.forEach { container.downloads.download(it) }
                selection = emptySet()
            },
            modifier = Modifier.align(Alignment.BottomCenter).padding(contentPadding),
        )
    }
}
