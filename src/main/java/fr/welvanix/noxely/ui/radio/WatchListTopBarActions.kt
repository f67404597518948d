/*
 * Top-bar actions for the watch list: while the shared scanning flag is set, a small spinner
 * replaces the button; otherwise, if any watch is pending, a button starts a scan. A click sets
 * the flag, runs the scanner in the given scope, clears the flag, then reports the outcome as one
 * message through the callback. The caller owns the flag as mutable state, so reading it here lets
 * the bar switch between spinner and button as it changes.
 */
package fr.welvanix.noxely.ui.radio

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.radio.Watch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Actions de la barre du haut : spinner pendant un balayage, sinon une icône qui
// lance un balayage, uniquement s'il y a au moins une alerte en attente.
internal class WatchListTopBarActions(
    private val pending: List<Watch>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val context: Context,
    private val onMessage: (String) -> Unit,
    private val scanning: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // With nothing pending and no scan running, no action is shown.
        when {
            scanning.value ->
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp).padding(end = 8.dp),
                    strokeWidth = 2.dp,
                )
            pending.isNotEmpty() ->
                IconButton(
                    onClick = {
                        scanning.value = true
                        scope.launch {
                            // A thrown exception becomes null, so any scanner failure ends in the
                            // "impossible" message instead of escaping the coroutine.
                            val outcome = runCatching { container.watchScanner.scan(context) }.getOrNull()
                            scanning.value = false
                            // A match takes precedence over the counts; for example, 12 stations
                            // and 40 titles with no match give "12 stations écoutées, 40 titres
                            // lus, rien de guetté".
                            onMessage(
                                when {
                                    outcome == null -> "Balayage impossible"

                                    outcome.matched != null -> "Trouvé sur ${outcome.matchedOn} : ${outcome.matched}"

                                    else ->
                                        "${outcome.stationsProbed} stations écoutées, " +
                                            "${outcome.titlesRead} titres lus, rien de guetté"
                                },
                            )
                        }
                    },
                ) {
                    Icon(
                        imageVector = Icons.Filled.TravelExplore,
                        contentDescription = "Balayer en arrière-plan",
                    )
                }
        }
    }
}
