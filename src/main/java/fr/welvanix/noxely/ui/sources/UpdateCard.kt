/*
 * Shows a card with the installed version or the outcome of the last update check, and offers to
 * run a check or open the new release. container.updates.state drives the whole card: the check
 * button launches check() in the composition's coroutine scope, the repository moves the state to
 * Checking and then to a result, and each new value recomposes the text and the buttons. The
 * download button exists only while the state is Available.
 */
package fr.welvanix.noxely.ui.sources

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.ui.about.AppInfo
import fr.welvanix.noxely.update.UpdateState
import kotlinx.coroutines.launch

/** État de la mise à jour, vérification à la demande, lien de la nouvelle version. */
@Composable
internal fun UpdateCard(container: AppContainer) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so a
    // check that finishes in the background shows up when the screen returns.
    val state by container.updates.state.collectAsStateWithLifecycle()
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Mise à jour", style = MaterialTheme.typography.titleMedium)
            Text(
                when (val s = state) {
                    UpdateState.Unknown -> "Version ${AppInfo.VERSION} installée"
                    UpdateState.Checking -> "Vérification…"
                    is UpdateState.UpToDate -> "Noxely est à jour (${s.version})"
                    is UpdateState.Available -> "La version ${s.version} est disponible"
                    is UpdateState.Failed -> s.message
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The download button prefers the direct APK link and falls back to the release page
            // when no .apk asset was found.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button is disabled during Checking so that a second tap cannot start an
                // overlapping check. The launched job belongs to the card's scope and is cancelled
                // if the card leaves the composition.
                TextButton(
                    enabled = state != UpdateState.Checking,
                    onClick = { scope.launch { container.updates.check() } },
                ) { Text("Vérifier") }
                (state as? UpdateState.Available)?.let { s ->
                    Button(onClick = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, (s.apkUrl ?: s.pageUrl).toUri()))
                    }) { Text("Télécharger") }
                }
            }
        }
    }
}
