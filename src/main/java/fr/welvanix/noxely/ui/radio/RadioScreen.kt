/*
 * Shows a directory of live radio stations, fetched from container.radio either as a genre's
 * popular list or as a text search, with a recorder on top. load() runs one directory request at a
 * time and writes stations, loading and error, which choose between spinner, message and list;
 * each new station list then starts a probe of the first stations' current titles into
 * nowPlayingMap. Recording state is read from Recorder.status, and recordings are started and
 * stopped through RecordingService, either at once from a row or through ScheduleDialog, which
 * supplies the text to wait for. RecordingBanner and StationRow only render what they are given
 * and report taps back through callbacks.
 */
package fr.welvanix.noxely.ui.radio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Alarm
import androidx.compose.material.icons.rounded.FiberManualRecord
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.PlayCircleOutline
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.StopCircle
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.model.MediaKind
import fr.welvanix.noxely.model.SourceKind
import fr.welvanix.noxely.radio.RADIO_GENRES
import fr.welvanix.noxely.radio.RadioStation
import fr.welvanix.noxely.radio.Recorder
import fr.welvanix.noxely.radio.RecordingService
import fr.welvanix.noxely.ui.components.Artwork
import fr.welvanix.noxely.ui.components.formatBytes
import fr.welvanix.noxely.ui.components.formatDuration
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Only the first 12 stations of a list get their current title probed; the rest keep showing their
 * subtitle.
 */
private const val PROBED_STATIONS = 12

/** Annuaire de radios en direct + enregistreur. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RadioScreen(
    container: AppContainer,
    currentMediaId: String?,
    onBack: () -> Unit,
    onMessage: (String) -> Unit,
    onOpenWatches: () -> Unit,
    contentPadding: PaddingValues,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val recording by Recorder.status.collectAsStateWithLifecycle()

    // Query and genre are saveable, but the list, map and flags are not; after recreation the
    // genre effect runs again and load() rebuilds the list from the restored query or genre.
    var query by rememberSaveable { mutableStateOf("") }
    var genre by rememberSaveable { mutableStateOf<String?>(null) }
    var stations by remember { mutableStateOf<List<RadioStation>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // error also carries the empty-result text, so an empty answer shows a message rather than an
    // empty list.
    var error by remember { mutableStateOf<String?>(null) }
    // Maps a station id to the title last reported for it; stations missing from it fall back to
    // their subtitle in StationRow.
    var nowPlayingMap by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Non-null while the schedule dialog is open for that station.
    var pendingSchedule by remember { mutableStateOf<RadioStation?>(null) }
    // The pending directory request, cancelled by the next load so a late answer never replaces
    // the newer list.
    var request by remember { mutableStateOf<Job?>(null) }

    // Picks the call from the query: a blank or whitespace-only query asks for the popular
    // stations of the current genre (null for the Populaires chip), anything else searches by text
    // and ignores the genre. Each call resets error first, so a message from the previous attempt
    // never outlives a new load.
    fun load() {
        loading = true
        error = null
        request?.cancel()
        // The request runs in the composition's scope, so it is also cancelled when the screen
        // leaves composition, not only by the next load.
        request = scope.launch {
            (if (query.isBlank()) container.radio.popular(genre) else container.radio.search(query))
                .onSuccess {
                    stations = it
                    // On success the list is replaced even when empty, so an empty result also
                    // clears the old stations behind the message.
                    if (it.isEmpty()) error = "Aucune station"
                }
                .onFailure { error = it.message ?: "Annuaire indisponible" }
            // Reached after either branch, so the spinner stops whether the directory answered or
            // failed.
            loading = false
        }
    }

    // The banner's « Arrêter » and the recording station's row both stop this way.
    fun stopRecording() {
        RecordingService.stop(context)
        onMessage("Enregistrement versé dans la bibliothèque")
    }

    // Keyed on genre only. Typing in the search field does not reload; search runs from the
    // keyboard action. Tapping the chip that is already selected leaves the key unchanged, so the
    // chip reloads its stations itself.
    LaunchedEffect(genre) { load() }

    // Interroge le titre en cours des premières stations, par lots de quatre.
    LaunchedEffect(stations) {
        // Cleared first so titles from the previous list never show against the new one; when
        // stations changes again, this effect is cancelled and restarted.
        nowPlayingMap = emptyMap()
        val probed = stations.take(PROBED_STATIONS)
        // Each batch of four is probed in parallel and awaited as a whole before the next starts,
        // so at most four probes run at once; 10 stations give batches of 4, 4 and 2, and 20
        // stations are cut to 12, giving three batches of 4.
        for (batch in probed.chunked(4)) {
            val found = batch
                .map { station -> async { station.id to container.radio.nowPlaying(station.streamUrl) } }
                .awaitAll()
            // Merging after every batch lets titles appear batch by batch; stations whose probe
            // returned null are left out of the map.
            nowPlayingMap = nowPlayingMap + found.mapNotNull { (id, title) -> title?.let { id to it } }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Radios") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Retour") } },
            actions = { IconButton(onClick = onOpenWatches) { Icon(Icons.Rounded.Visibility, "Veilles") } },
        )
        // The tick state and its effect live only inside this branch, so they are dropped when the
        // recording ends and start again from zero with the next one.
        if (recording.isRecording) {
            var tick by remember { mutableStateOf(0L) }
            // Keyed on startedAt so a new recording restarts the ticker; the loop only refreshes
            // tick once a second to recompose the elapsed time, and it ends when the effect leaves
            // composition.
            LaunchedEffect(recording.startedAt) {
                while (true) {
                    tick = System.currentTimeMillis()
                    delay(1_000)
                }
            }
            // Assumes the recorder reports a station whenever isRecording is true. elapsedMs is
            // clamped because tick starts at 0, which would give a negative duration until the
            // first tick lands.
            RecordingBanner(
                station = recording.station!!,
                title = recording.currentTitle,
                waitingFor = recording.waitingFor,
                elapsedMs = (tick - recording.startedAt).coerceAtLeast(0L),
                bytes = recording.bytes,
                onStop = { stopRecording() },
            )
        }
        // onValueChange only updates query; the list reloads only when the keyboard's search
        // action calls load().
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text("Rechercher une radio") },
            leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { load() }),
            shape = MaterialTheme.shapes.large,
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Clearing query before load() matters: load() reads query, so without it a tap would
            // rerun the last search instead of loading the chip's popular list. Tapping the
            // selected chip reloads directly, since setting genre to the same value would not
            // restart the genre effect.
            FilterChip(
                selected = genre == null,
                onClick = { query = ""; if (genre == null) load() else genre = null },
                label = { Text("Populaires") },
            )
            // Each genre chip follows the same rule; the label only upper-cases the first
            // character, and the raw tag is what gets stored in genre and sent to the directory.
            RADIO_GENRES.forEach { tag ->
                FilterChip(
                    selected = genre == tag,
                    onClick = { query = ""; if (genre == tag) load() else genre = tag },
                    label = { Text(tag.replaceFirstChar(Char::uppercase)) },
                )
            }
        }
        Spacer(Modifier.size(8.dp))

        // loading takes precedence over error, and error over the list, so a stale list never
        // shows during a reload.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            error != null -> Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Text(
                    error!!,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            else -> LazyColumn(
                modifier = Modifier.padding(horizontal = 16.dp),
                contentPadding = PaddingValues(bottom = contentPadding.calculateBottomPadding()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Station ids serve as item keys, so they must be unique within the list;
                // LazyColumn rejects duplicate keys.
                items(stations, key = { it.id }) { station ->
                    val recordingThis = recording.isRecording && recording.station?.id == station.id
                    // playing compares against the player id built by asEntry(), which prefixes
                    // the station id, so a station with id abc matches a currentMediaId of
                    // radio:abc. Only the station the recorder reports gets recording set, so at
                    // most one row shows the stop icon.
                    StationRow(
                        station = station,
                        nowPlaying = nowPlayingMap[station.id],
                        playing = currentMediaId == station.asEntry().id,
                        recording = recordingThis,
                        onClick = PreviewAndPlayAction(station, container),
                        onRecord = {
                            if (recordingThis) stopRecording() else RecordingService.start(context, station, "")
                        },
                        onSchedule = { pendingSchedule = station },
                    )
                }
                item {
                    Text(
                        "Annuaire Radio Browser · radio-browser.info",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                    )
                }
            }
        }
    }

    // The dialog is drawn outside the Column, over the screen; both dismissal and confirmation
    // clear pendingSchedule, which closes it.
    pendingSchedule?.let { station ->
        ScheduleDialog(
            station = station,
            onDismiss = { pendingSchedule = null },
            onConfirm = { wanted ->
                RecordingService.start(context, station, wanted)
                onMessage("Noxely guette « $wanted » sur ${station.name}")
                pendingSchedule = null
            },
        )
    }
}

/**
 * Asks for the text to wait for on one station; confirm passes it trimmed, so "  Daft Punk "
 * arrives as "Daft Punk", and the button stays disabled while the field is blank, so onConfirm
 * never receives a blank string.
 */
@Composable
private fun ScheduleDialog(
    station: RadioStation,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The typed text is held by remember, so it lasts only while the dialog stays composed and
    // starts empty each time it opens.
    var wanted by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(wanted.trim()) }, enabled = wanted.isNotBlank()) {
                Text("Programmer")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
        title = { Text("Programmer un enregistrement") },
        text = {
            Column {
                Text(
                    "Noxely écoutera ${station.name} et déclenchera l'enregistrement dès qu'un titre " +
                        "contenant ce texte sera annoncé, puis s'arrêtera à la fin du morceau.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.size(12.dp))
                OutlinedTextField(
                    value = wanted,
                    onValueChange = { wanted = it },
                    placeholder = { Text("Artiste ou titre attendu") },
                    singleLine = true,
                )
            }
        },
    )
}

/**
 * Shows the active recording with its elapsed time, size and a stop button; it holds no state and
 * relies on the parent recomposing it for the time to advance.
 */
@Composable
private fun RecordingBanner(
    station: RadioStation,
    title: String?,
    waitingFor: String?,
    elapsedMs: Long,
    bytes: Long,
    onStop: () -> Unit,
) {
    Surface(
        color = MaterialTheme.colorScheme.errorContainer,
        shape = MaterialTheme.shapes.medium,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.FiberManualRecord, contentDescription = null, tint = Color(0xFFD32F2F))
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Headline priority: the awaited text while waitingFor is set, else the current
                // track title, else the station name.
                Text(
                    text = waitingFor?.let { "En attente de « $it »" } ?: (title ?: station.name),
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The station name joins this line only when title is non-null; listOfNotNull
                // drops the null from takeIf, so without a title the line reads just duration ·
                // size.
                Text(
                    text = listOfNotNull(
                        station.name.takeIf { title != null },
                        formatDuration(elapsedMs),
                        formatBytes(bytes),
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Button(onClick = onStop) { Text("Arrêter") }
        }
    }
}

/**
 * One station line: tapping the row runs onClick, while the schedule and record buttons take their
 * own taps and call onSchedule and onRecord.
 */
@Composable
internal fun StationRow(
    station: RadioStation,
    nowPlaying: String?,
    playing: Boolean,
    recording: Boolean,
    onClick: () -> Unit,
    onRecord: () -> Unit,
    onSchedule: () -> Unit,
) {
    Surface(
        color = if (playing) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.surface
        },
        shape = MaterialTheme.shapes.medium,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
    ) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Artwork(
                uri = station.faviconUrl,
                title = station.name,
                kind = MediaKind.AUDIO,
                modifier = Modifier.size(48.dp),
                shape = RoundedCornerShape(12.dp),
            )
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(station.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A probed title replaces the station subtitle and switches to the secondary
                // colour so it stands apart from the static text.
                Text(
                    text = nowPlaying ?: station.subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (nowPlaying != null) {
                        MaterialTheme.colorScheme.secondary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Status-only icon with no click handler; playing swaps both the glyph and its tint.
            Icon(
                if (playing) Icons.Rounded.GraphicEq else Icons.Rounded.PlayCircleOutline,
                contentDescription = if (playing) "En écoute" else "Écouter en direct",
                tint = if (playing) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
            IconButton(onClick = onSchedule) { Icon(Icons.Rounded.Alarm, "Programmer") }
            // While this station is recording, the icon shows stop, and onRecord then stops the
            // recording.
            IconButton(onClick = onRecord) {
                Icon(
                    if (recording) Icons.Rounded.StopCircle else Icons.Rounded.FiberManualRecord,
                    contentDescription = if (recording) "Arrêter" else "Enregistrer maintenant",
                    tint = if (recording) Color(0xFFFF453D) else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Convertit une station en entrée jouable par le lecteur Noxely. */
internal fun RadioStation.asEntry() = MediaEntry(
    id = "radio:$id",
    title = name,
    kind = MediaKind.AUDIO,
    source = SourceKind.URL,
    subtitle = subtitle.takeIf { it.isNotBlank() } ?: "Radio en direct",
    uri = streamUrl,
    artworkUri = faviconUrl,
)
