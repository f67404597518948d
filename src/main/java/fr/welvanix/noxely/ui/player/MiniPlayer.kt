package fr.welvanix.noxely.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.model.MediaKind
import fr.welvanix.noxely.playback.PlayerUiState
import fr.welvanix.noxely.ui.components.Artwork

/** Mini-player above the bottom bar: a tap opens the « En cours » panel. */
@Composable
fun MiniPlayer(
    entry: MediaEntry?,
    state: PlayerUiState,
    positionMs: Long,
    onOpen: () -> Unit,
    onTogglePlayPause: () -> Unit,
    onNext: () -> Unit,
) {
    // The whole bar opens the panel. The buttons inside handle their own taps instead.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 3.dp,
    ) {
        Column {
            // A duration of zero or less shows 0. Otherwise 30 000 ms of 120 000 ms gives 0.25,
            // and a position past the end is clamped to 1.
            LinearProgressIndicator(
                progress = {
                    if (state.durationMs > 0L) (positionMs.toFloat() / state.durationMs).coerceIn(0f, 1f) else 0f
                },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no entry this shows an audio placeholder with an empty title.
                Artwork(
                    uri = entry?.artworkUri,
                    title = entry?.title.orEmpty(),
                    kind = entry?.kind ?: MediaKind.AUDIO,
                    modifier = Modifier.size(44.dp),
                    shape = RoundedCornerShape(10.dp),
                )
                Spacer(Modifier.width(12.dp))
                // The weight lets the titles take the leftover width, so long titles ellipsize and
                // the two buttons keep their place at the end.
                Column(Modifier.weight(1f)) {
                    Text(
                        entry?.title.orEmpty(),
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        entry?.subtitle.orEmpty(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                IconButton(onClick = onTogglePlayPause) {
                    Icon(
                        if (state.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        contentDescription = if (state.isPlaying) "Pause" else "Lecture",
                    )
                }
                // Disabled when the queue has no next item. The icon lambda is shared and is not
                // rebuilt per composition.
                IconButton(
                    onClick = onNext,
                    enabled = state.hasNext,
                    content = MiniPlayerIcons.next,
                )
            }
        }
    }
}
