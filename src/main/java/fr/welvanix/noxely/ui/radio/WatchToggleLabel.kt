package fr.welvanix.noxely.ui.radio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// Libellé du bouton d'activation ou d'arrêt de la surveillance.
internal class WatchToggleLabel(
    private val watching: State<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The label names the action a tap performs, so it is the opposite of the current state.
        Text(if (watching.value) "Arrêter" else "Activer")
    }
}
