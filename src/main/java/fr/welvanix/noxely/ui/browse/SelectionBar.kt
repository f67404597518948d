package fr.welvanix.noxely.ui.browse

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fr.welvanix.noxely.model.MediaEntry

/**
 * These helpers only read or write the state's value. They add no copying or checks.
 */
internal fun selectedIds(selection: MutableState<Set<String>>): Set<String> = selection.value

internal fun setSelectedIds(selection: MutableState<Set<String>>, value: Set<String>) {
    selection.value = value
}

internal fun trackList(tracks: MutableState<List<MediaEntry>>): List<MediaEntry> = tracks.value

internal fun setAdding(adding: MutableState<Boolean>, value: Boolean) {
    adding.value = value
}

/** Barre d'action en bas d'écran tant qu'au moins un élément est sélectionné. */
@Composable
internal fun SelectionBar(
    count: Int,
    actionLabel: String,
    destructive: Boolean,
    onCancel: () -> Unit,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
) {
    // A count of 0 draws nothing, so callers can include the bar unconditionally.
    if (count == 0) return
    Surface(
        modifier = modifier.fillMaxWidth().padding(16.dp),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        tonalElevation = 3.dp,
    ) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("$count sélectionné(s)", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            TextButton(onClick = onCancel) { Text("Annuler") }
            Spacer(Modifier.width(8.dp))
            // Busy disables only the action. Cancel stays available while it runs.
            Button(
                onClick = onAction,
                enabled = !busy,
                colors = if (destructive) ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                else ButtonDefaults.buttonColors(),
            ) { Text(actionLabel) }
        }
    }
}
