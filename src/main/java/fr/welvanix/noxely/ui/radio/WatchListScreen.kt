/*
 * Renders the watch screen. It observes the stored watches and whether the background watch
 * service is running, and splits the watches into pending and found. It then lays out a top bar, a
 * service banner, a free-text search row and a sectioned list. User actions go to the container's
 * watch store, the search history, the watch search or the service, mostly through coroutines
 * launched in the composable's scope. The screen redraws when the observed flows emit. Messages
 * are sent through onMessage as soon as the work is launched, before it finishes.
 */
package fr.welvanix.noxely.ui.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.HourglassEmpty
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.radio.Watch
import fr.welvanix.noxely.radio.WatchService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Les veilles déposées : celles qui ont capté leur cible d'un côté, celles qui attendent de
 * l'autre.
 *
 * Une bannière indique si le service de veille tourne et permet de l'allumer ou de l'arrêter
 * à la main.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WatchListScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onMessage: (String) -> Unit,
    contentPadding: PaddingValues,
) {
    val context = LocalContext.current
    // Tied to this composable's lifetime, so the delete, clear and search coroutines launched
    // below are cancelled if the screen leaves composition before they finish.
    val scope = rememberCoroutineScope()
    // Collected with lifecycle awareness, so the list stops updating while the screen is below the
    // started state and catches up when it returns.
    val watches by container.watches.watches.collectAsStateWithLifecycle()
    var searchQuery by remember { mutableStateOf("") }
    var confirmClear by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegated var so it can be passed to
    // WatchListTopBarActions, which can then read and write the same flag.
    val scanning = remember { mutableStateOf(false) }
    // Drives the banner's colour, texts and button label; it changes only when this flow emits,
    // not when the banner button is pressed.
    val watching by WatchService.isRunning().collectAsStateWithLifecycle()

    // Every watch lands in exactly one of these two lists, since they split on the same isFound
    // flag. The pending list drives the banner; any stored watch shows the clear button.
    val pending = watches.filterNot { it.isFound }
    val found = watches.filter { it.isFound }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Mes veilles") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Retour") } },
            actions = {
                WatchListTopBarActions(pending, scope, container, context, onMessage, scanning)(this)
                // N'a de sens que s'il y a quelque chose à vider.
                if (watches.isNotEmpty()) {
                    // Shown while any watch is stored, pending or found; the dialog below also
                    // deletes the search history.
                    TextButton(onClick = { confirmClear = true }) { Text("Effacer tout") }
                }
                if (confirmClear) {
                    // The dialog closes and the message is shown at once, while clearAll and then
                    // SearchHistory.clear run afterwards in the coroutine. The history is cleared
                    // only once clearAll returns without throwing.
                    AlertDialog(
                        onDismissRequest = { confirmClear = false },
                        confirmButton = {
                            TextButton(onClick = {
                                scope.launch { container.watches.clearAll(); SearchHistory.clear(context) }
                                confirmClear = false
                                onMessage("Tout a été effacé")
                            }) { Text("Tout supprimer", color = MaterialTheme.colorScheme.error) }
                        },
                        dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Annuler") } },
                        title = { Text("Tout effacer ?") },
                        text = { Text("Supprime les veilles en attente, celles repérées et votre historique de recherche.") },
                    )
                }
            },
        )

        // La bannière ne s'affiche que s'il y a quelque chose à surveiller : sinon elle parle
        // dans le vide.
        if (pending.isNotEmpty()) {
            // Uses secondaryContainer when the service runs and surfaceVariant otherwise, so the
            // banner's colour alone shows the service state.
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                shape = MaterialTheme.shapes.medium,
                color = if (watching) MaterialTheme.colorScheme.secondaryContainer
                else MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Row(
                    Modifier.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            if (watching) "Veille active" else "Veille en arrière-plan",
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            if (watching) "Les stations sont balayées toutes les 3 minutes, écran éteint compris."
                            else "Sans elle, le balayage n'a lieu qu'au quart d'heure : un morceau de trois minutes passe souvent entre deux.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    // Either call only requests a change; the label flips from "Activer" to
                    // "Arrêter" once isRunning() emits the new state.
                    Button(onClick = {
                        if (watching) WatchService.stop(context) else WatchService.start(context)
                    }) { Text(if (watching) "Arrêter" else "Activer") }
                }
            }
            Spacer(Modifier.size(8.dp))
        }

        // Lancer une recherche « partout ».
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Holds raw text, spaces included; trimming happens only when the search is sent.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Chercher une musique…") },
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
            )
            Spacer(Modifier.width(8.dp))
            // Disabled for empty or whitespace-only input. For "  jazz ", the query "jazz" is
            // enqueued, the message quotes "jazz", and the field is emptied right away, without
            // waiting for enqueueAnywhere.
            Button(
                enabled = searchQuery.isNotBlank(),
                onClick = {
                    val q = searchQuery.trim()
                    scope.launch { WatchSearch.enqueueAnywhere(container, q) }
                    onMessage("« $q » est guetté sur toutes les stations")
                    searchQuery = ""
                },
            ) { Text("Chercher") }
        }

        // Only the bottom part of the outer contentPadding is applied, so the last rows can scroll
        // clear of whatever the caller reserves at the bottom.
        LazyColumn(
            contentPadding = PaddingValues(bottom = contentPadding.calculateBottomPadding()),
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A card with a hint appears only when no watch exists at all. The search row above it
            // still works, so a search can fill this list.
            if (watches.isEmpty()) {
                item {
                    Card(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
                        Text("Aucune veille pour l'instant.\nTouchez + pour signaler un morceau ou un artiste ; vous pouvez aussi lancer une recherche ci-dessous.", Modifier.padding(14.dp))
                    }
                }
            }

            if (pending.isNotEmpty()) {
                item { SectionTitle("En attente (${pending.size})") }
                // Items are keyed by watch id, and these keys share one LazyColumn with the found
                // section. Ids must therefore be unique across all watches; the split itself never
                // puts one watch in both sections.
                items(pending, key = { it.id }) { w ->
                    WatchRow(w, onRemove = { scope.launch { container.watches.remove(w.id) } })
                }
            }
            if (found.isNotEmpty()) {
                item { SectionTitle("Repérés (${found.size})") }
                items(found, key = { it.id }) { w ->
                    WatchRow(w, onRemove = { scope.launch { container.watches.remove(w.id) } })
                }
            }

            // Always added after both sections, so even an empty list ends with this hint.
            item {
                Text(
                    "Ajouter une veille (touchez +)",
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                )
            }
        }
    }
}

/**
 * Puts a 10 dp gap above each section header, so sections stand apart from the rows above them
 * even with the column's 6 dp spacing.
 */
@Composable
internal fun SectionTitle(text: String) {
    Spacer(Modifier.size(10.dp))
    Text(text, style = MaterialTheme.typography.titleSmall)
}

/**
 * Draws one watch as a card. Its colour, icon and second line all depend on isFound, and the
 * delete action is left to the caller through onRemove.
 */
@Composable
internal fun WatchRow(watch: Watch, onRemove: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = if (watch.isFound)
            MaterialTheme.colorScheme.secondaryContainer
        else
            MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Has no content description, because the text beside it already says whether the
            // watch was found.
            Icon(
                imageVector = if (watch.isFound) Icons.Rounded.CheckCircle else Icons.Rounded.HourglassEmpty,
                contentDescription = null,
                tint = if (watch.isFound) MaterialTheme.colorScheme.secondary
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    watch.query,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (watch.isFound) {
                    // foundOn is written as it is, so a null value prints "null". The title is cut
                    // to its first 48 characters: a 60-character title keeps 48. A null title
                    // becomes empty, leaving the line ending in "· ".
                    Text(
                        "Capté sur ${watch.foundOn} · " + watch.foundTitle.orEmpty().take(48),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else {
                    // lastScanAt is read as epoch milliseconds and shown as a 24-hour HH:mm time
                    // in the device's default time zone. It stays null when no scan time is
                    // stored.
                    val last = watch.lastScanAt?.let {
                        SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(it))
                    }
                    // With scans = 3 and a last scan at 14:05 this reads "3 balayage(s), dernier à
                    // 14:05". With no scan time it ends with ", pas encore balayé", whatever the
                    // count.
                    Text(
                        "${watch.scans} balayage(s)" + (last?.let { ", dernier à $it" } ?: ", pas encore balayé"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Calls onRemove at once with no confirmation, unlike "Effacer tout". In this screen
            // that launches remove(id), and the row goes away when the watch flow emits again.
            IconButton(onClick = onRemove) { Icon(Icons.Rounded.Delete, "Supprimer") }
        }
    }
}
