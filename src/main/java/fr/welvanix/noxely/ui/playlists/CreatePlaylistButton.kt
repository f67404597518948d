/*
 * Renders a button that creates a playlist named createName in the caller's scope; it stays
 * disabled while that name is blank.
 */
package fr.welvanix.noxely.ui.playlists

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import fr.welvanix.noxely.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun CreatePlaylistButton(
    scope: CoroutineScope,
    container: AppContainer,
    createName: String,
    onDone: () -> Unit,
) {
    TextButton(
        onClick = {
            scope.launch { container.playlists.create(createName) }
            onDone()
        },
        enabled = createName.isNotBlank(),
    ) { Text("Créer") }
}
