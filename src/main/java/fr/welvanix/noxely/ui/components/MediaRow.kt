/*
 * Renders one media entry as a tappable list row with artwork, title, a subtitle with duration,
 * and a trailing control. The nullable selected flag switches the row between two modes. When
 * selected is null, the row shows an offline action chosen from the entry and its OfflineState.
 * When selected is non-null, a checkbox replaces that action and the now-playing icon. The
 * background colour animates between selection, current-item and plain surface colours, and every
 * user action is reported through callbacks, so the row keeps no state beyond that animation.
 */
package fr.welvanix.noxely.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.offline.OfflineState

/**
 * Callers enter selection mode by passing a non-null selected; onLongClick may stay null, in which
 * case combinedClickable registers no long-press handler.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MediaRow(
    entry: MediaEntry,
    state: OfflineState?,
    isCurrent: Boolean,
    onClick: () -> Unit,
    onDownload: () -> Unit,
    onRemoveOffline: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean? = null,
    onLongClick: (() -> Unit)? = null,
) {
    // Selection outranks playback: a selected current row uses secondaryContainer, while selected
    // = false falls through to the isCurrent check, so an unselected playing row in selection mode
    // still gets primaryContainer.
    val rowBackground by animateColorAsState(
        targetValue = when {
            selected == true -> MaterialTheme.colorScheme.secondaryContainer
            isCurrent -> MaterialTheme.colorScheme.primaryContainer
            else -> MaterialTheme.colorScheme.surface
        },
        label = "row-background",
    )
    Surface(
        color = rowBackground,
        shape = MaterialTheme.shapes.medium,
        modifier = modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
            ),
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Artwork(
                uri = entry.artworkUri,
                title = entry.title,
                kind = entry.kind,
                modifier = Modifier.size(56.dp),
                shape = RoundedCornerShape(14.dp),
            )
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all the width left after the artwork and trailing
            // control, so long titles ellipsize instead of pushing the control out of the row.
            Column(Modifier.weight(1f)) {
                Text(
                    entry.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.size(2.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only the subtitle is weighted, so the unweighted duration text is measured
                    // first and keeps its width while the subtitle shrinks and ellipsizes.
                    Text(
                        entry.subtitle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        text = " · " + formatDuration(entry.durationMs),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // The now-playing icon is hidden in selection mode, where the background colour is the
            // remaining cue for the current item.
            if (isCurrent && selected == null) {
                Icon(
                    Icons.Rounded.GraphicEq,
                    contentDescription = "En cours de lecture",
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(end = 4.dp),
                )
            }
            if (selected != null) {
                Checkbox(
                    checked = selected,
                    onCheckedChange = { onClick() },
                )
            } else {
                OfflineAction(entry, state, onDownload, onRemoveOffline)
            }
        }
    }
}

/**
 * Branches are tried in order: a local entry shows the device icon whatever its state, and a
 * complete download shows delete before the active or failed checks are reached. A remote entry
 * with a null state falls to the final branch and offers a download.
 */
@Composable
private fun OfflineAction(
    entry: MediaEntry,
    state: OfflineState?,
    onDownload: () -> Unit,
    onRemoveOffline: () -> Unit,
) {
    when {
        !entry.isRemote -> Icon(
            Icons.Rounded.Smartphone,
            contentDescription = "Déjà sur l'appareil",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier
                .padding(12.dp)
                .size(20.dp),
        )

        state?.isComplete == true -> IconButton(onClick = onRemoveOffline) {
            Icon(Icons.Rounded.Delete, contentDescription = "Supprimer du hors-ligne")
        }

        // The fixed-size box keeps the trailing slot the same width while a spinner is shown.
        state != null && state.isActive -> Box(
            modifier = Modifier.size(48.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A determinate ring needs a running download with a positive percent, which is scaled
            // from 0–100 to 0–1, e.g. 45f becomes 0.45. Otherwise, including at exactly 0 percent,
            // the indeterminate spinner below is shown.
            if (state.isRunning && state.percent > 0f) {
                CircularProgressIndicator(
                    progress = { state.percent / 100f },
                    modifier = Modifier.size(28.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    strokeWidth = 2.dp,
                )
            }
        }

        // A failed download offers a retry that reuses onDownload rather than a separate callback.
        state != null && state.isFailed -> IconButton(onClick = onDownload) {
            Icon(Icons.Rounded.Replay, contentDescription = "Réessayer")
        }

        else -> IconButton(onClick = onDownload) {
            Icon(Icons.Rounded.CloudDownload, contentDescription = "Télécharger")
        }
    }
}
