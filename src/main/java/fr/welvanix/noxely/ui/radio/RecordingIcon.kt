/*
 * Draws the record icon for a station row, with its tint set by whether that station is being
 * recorded.
 */
package fr.welvanix.noxely.ui.radio

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FiberManualRecord
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Lambda compilé (`RecordingIcon`) pour [StationRow].
 */
internal class RecordingIcon(private val recording: Boolean) {
    @Composable
    operator fun invoke() {
        // The tint is a fixed color while recording and the theme's onSurfaceVariant otherwise.
        // The string is the icon's content description.
        Icon(
            Icons.Rounded.FiberManualRecord,
            "Enregistrer cette station",
            tint = if (recording) Color(0xFFD32F2F) else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
