package fr.welvanix.noxely.ui.player

import android.view.SurfaceView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.model.MediaKind
import fr.welvanix.noxely.offline.OfflineState
import fr.welvanix.noxely.playback.PlayerUiState
import fr.welvanix.noxely.ui.components.Artwork
import fr.welvanix.noxely.ui.components.formatDuration

/** Panneau « En cours » : pochette ou image de la vidéo, position, commandes et actions. */
@Composable
fun NowPlayingScreen(
    state: PlayerUiState,
    position: Long,
    entry: MediaEntry?,
    offlineState: OfflineState?,
    player: Player,
    onMinimize: () -> Unit,
    onTogglePlayPause: () -> Unit,
    onSeek: (Long) -> Unit,
    onSkip: (Long) -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onStop: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onDownload: () -> Unit,
    onRemoveDownload: () -> Unit,
) {
    // While the thumb is dragged the slider shows the drag value; the seek happens on release.
    var dragged by remember { mutableStateOf<Float?>(null) }
    // A negative duration is treated as 0, which disables the slider below.
    val duration = state.durationMs.coerceAtLeast(0L)
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onMinimize, content = NowPlayingIcons.minimize)
                Text(
                    state.queueTitle ?: "En cours",
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                )
                // Disabled with no entry, matching the overlay, which ignores the tap in that
                // case.
                IconButton(onClick = onAddToPlaylist, enabled = entry != null, content = NowPlayingIcons.addToPlaylist)
                IconButton(onClick = onStop, content = NowPlayingIcons.stop)
            }
            Spacer(Modifier.size(24.dp))
            // Only a VIDEO entry gets a surface. A null entry or any other kind shows artwork
            // instead.
            if (entry?.kind == MediaKind.VIDEO) {
                // The player draws video frames into this surface; it is let go with the view.
                AndroidView(
                    factory = { context -> SurfaceView(context).also(player::setVideoSurfaceView) },
                    onRelease = player::clearVideoSurfaceView,
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                )
            } else {
                Artwork(
                    uri = entry?.artworkUri,
                    title = entry?.title.orEmpty(),
                    kind = entry?.kind ?: MediaKind.AUDIO,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                    shape = RoundedCornerShape(28.dp),
                )
            }
            Spacer(Modifier.size(24.dp))
            Text(
                entry?.title.orEmpty(),
                style = MaterialTheme.typography.headlineSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
            Text(
                entry?.subtitle.orEmpty(),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.size(16.dp))
            // The range is at least 0..1, so a zero duration still gives a valid range. The value
            // is clamped so a position past the end never lies outside it, e.g. 0 when duration is
            // 0.
            Slider(
                value = dragged ?: position.coerceIn(0L, duration).toFloat(),
                onValueChange = { dragged = it },
                onValueChangeFinished = { dragged?.let { onSeek(it.toLong()) }; dragged = null },
                valueRange = 0f..duration.coerceAtLeast(1L).toFloat(),
                enabled = duration > 0L,
            )
            Row(modifier = Modifier.fillMaxWidth()) {
                // While dragging, the left label shows the drag target rather than the playing
                // position.
                Text(formatDuration(dragged?.toLong() ?: position), style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.weight(1f))
                Text(formatDuration(duration), style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.size(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onPrevious, enabled = state.hasPrevious, content = NowPlayingIcons.previous)
                // The same constant negated rewinds, so both skip buttons always move by equal
                // amounts.
                IconButton(onClick = { onSkip(-SKIP_MS) }) {
                    Icon(Icons.Rounded.Replay10, contentDescription = "Reculer de 10 secondes")
                }
                FilledIconButton(onClick = onTogglePlayPause, modifier = Modifier.size(72.dp)) {
                    Icon(
                        if (state.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        contentDescription = if (state.isPlaying) "Pause" else "Lecture",
                        modifier = Modifier.size(36.dp),
                    )
                }
                IconButton(onClick = { onSkip(SKIP_MS) }) {
                    Icon(Icons.Rounded.Forward10, contentDescription = "Avancer de 10 secondes")
                }
                IconButton(onClick = onNext, enabled = state.hasNext, content = NowPlayingIcons.next)
            }
            Spacer(Modifier.size(8.dp))
            // Only remote entries can be kept offline; local files and recordings are already here.
            if (entry != null && entry.isRemote) {
                // Complete is checked before active, so a finished download shows the remove
                // action even if a state reports both.
                when {
                    offlineState?.isComplete == true -> IconButton(onClick = onRemoveDownload, content = NowPlayingIcons.availableOffline)
                    // Percent is taken as 0 to 100 and scaled to a fraction, e.g. 45 draws 0.45 of
                    // the ring.
                    offlineState?.isActive == true -> CircularProgressIndicator(
                        progress = { offlineState.percent / 100f },
                        modifier = Modifier.padding(12.dp).size(24.dp),
                        strokeWidth = 2.dp,
                    )
                    else -> IconButton(onClick = onDownload, content = NowPlayingIcons.download)
                }
            }
        }
    }
}

/**
 * 10 000 ms is 10 s, the amount named in the skip buttons' labels and icons.
 */
private const val SKIP_MS = 10_000L
