/*
 * Stacks the mini player over a navigation bar with one item per Tab entry. The caller passes the
 * player state, the position, the current route and the callbacks. The mini player's only own
 * action is setting playerSheet to true to open the full player.
 */
package fr.welvanix.noxely.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import fr.welvanix.noxely.playback.PlayerController
import fr.welvanix.noxely.playback.PlayerUiState
import fr.welvanix.noxely.ui.player.MiniPlayer

/** The mini player (while something plays) above the bar of the four tabs. */
@Composable
internal fun NoxelyBottomBar(
    player: PlayerController,
    currentRoute: String?,
    state: PlayerUiState,
    positionMs: Long,
    playerSheet: MutableState<Boolean>,
    onTogglePlayPause: () -> Unit,
    onNext: () -> Unit,
    onSwitchTab: (String) -> Unit,
) {
    Column {
        // Hidden while the player is idle, which is its state before the first play and after
        // stop.
        if (!state.isIdle) {
            MiniPlayer(
                entry = player.currentItem,
                state = state,
                positionMs = positionMs,
                onOpen = { playerSheet.value = true },
                onTogglePlayPause = onTogglePlayPause,
                onNext = onNext,
            )
        }
        NavigationBar {
            // A tab is selected only when the route equals its route exactly; a null route selects
            // none.
            Tab.entries.forEach { tab ->
                NavigationBarItem(
                    selected = currentRoute == tab.route,
                    onClick = { onSwitchTab(tab.route) },
                    icon = { Icon(tab.icon, contentDescription = null) },
                    label = { Text(tab.label) },
                )
            }
        }
    }
}
