package fr.welvanix.noxely.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.ui.playlists.AddToPlaylistSheet
import kotlinx.coroutines.launch

/**
 * Racine de l'UI : la [Scaffold] (barre inférieure + routes) et UNE SEULE instance
 * du mini-player persistant ([NoxelyOverlay]), toujours superposée au-dessus du
 * contenu. Le [NavController] reste local à la composition (état de navigation).
 */
@Composable
fun NoxelyRoot(container: AppContainer) {
    // Kept local to the composition: the back stack lives with this UI, not in the container.
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Null before the graph sets its first destination; the bottom bar receives it as is.
    val currentRoute = backStackEntry?.destination?.route
    // Panneau « Lecture en cours » (sheet) ET état du mini-player partagés entre
    // toutes les routes.
    val playerSheet = remember { mutableStateOf(false) }
    // Menu « Ajouter à une playlist » global : l'entrée en attente d'ajout est
    // hissée ici (hors écran).
    val entryToAdd = remember { mutableStateOf<MediaEntry?>(null) }
    // Lifecycle-aware collection stops reading the player flows while the UI is stopped and
    // resumes with the latest value.
    val playerState = container.player.state.collectAsStateWithLifecycle()
    val state by playerState
    // Position is collected apart from state so progress ticks can be read separately from the
    // other playback state; both go to the bottom bar and the overlay.
    val position = container.player.positionMs.collectAsStateWithLifecycle()
    val positionMs by position
    // Téléchargements : états observés une fois ici.
    val downloadStates = container.downloads.states.collectAsStateWithLifecycle()
    // Remembered so queued snackbars survive recomposition; notify launches on the composition
    // scope because showSnackbar suspends until the message is gone.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Démarre une lecture et ouvre le panneau « En cours ».
    val playTracks = remember(container) {
        { queue: List<MediaEntry>, startIndex: Int ->
            container.player.play(queue, startIndex)
            // Opening the sheet right after play means it shows as soon as the player leaves idle,
            // since its visibility also requires a non-idle state.
            playerSheet.value = true
        }
    }
    val playWithTitle = remember(container) {
        { queue: List<MediaEntry>, startIndex: Int, title: String? ->
            container.player.play(queue, startIndex, title)
            // Same as playTracks but passes a title to the player; it opens the sheet the same
            // way.
            playerSheet.value = true
        }
    }
    // Notification éphémère (snackbar).
    val notify = remember(scope) {
        { message: String -> scope.launch { snackbarHostState.showSnackbar(message) }; Unit }
    }

    // The Box lets the sheet overlay the whole Scaffold instead of being laid out within its
    // padding.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Scaffold(
            bottomBar = {
                NoxelyBottomBar(
                    player = container.player,
                    currentRoute = currentRoute,
                    state = state,
                    positionMs = positionMs,
                    playerSheet = playerSheet,
                    onTogglePlayPause = container.player::togglePlayPause,
                    onNext = container.player::next,
                    onSwitchTab = { route -> navController.switchTab(route) },
                )
            },
            // Hôte du snackbar global.
            snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        ) { padding ->
            NoxelyContent(
                navController = navController,
                container = container,
                playerState = playerState,
                play = playTracks,
                notify = notify,
                playFrom = playWithTitle,
                playlistTarget = entryToAdd,
                padding = padding,
            )
        }

        // Panneau « En cours » superposé, glissant depuis le bas, visible tant
        // qu'une lecture est active.
        AnimatedVisibility(
            visible = playerSheet.value && !state.isIdle,
            enter = slideInVertically(initialOffsetY = { it }),
            exit = slideOutVertically(targetOffsetY = { it }),
        ) {
            // The only instance of the overlay, drawn after the Scaffold inside the Box so it sits
            // above the bottom bar and every route.
            NoxelyOverlay(
                container = container,
                playerState = playerState,
                position = position,
                offlineStates = downloadStates,
                expanded = playerSheet,
                playlistTarget = entryToAdd,
            )
        }
    }

    // Menu global « Ajouter à une playlist » : fermé en remettant l'entrée à null.
    entryToAdd.value?.let { entry ->
        AddToPlaylistSheet(
            container = container,
            entry = entry,
            onDismiss = { entryToAdd.value = null },
            notify = notify,
        )
    }

    // Back / geste retour : un panneau qui monte doit se fermer au lieu de quitter l'app.
    BackHandler(enabled = playerSheet.value && !state.isIdle) { playerSheet.value = false }
}

// Onglet racine : on remonte à l'accueil (popUpTo start) pour ne jamais
// stacker de doublons, et on saute sur l'écran du nouvel onglet.
private fun NavHostController.switchTab(route: String) {
    navigate(route) {
        // Pops everything above the start destination, so repeated tab switches never stack
        // duplicate entries; saveState keeps the popped tabs' back stacks and screen state for
        // later.
        popUpTo(graph.startDestinationId) {
            saveState = true
        }
        launchSingleTop = true
        // Pairs with saveState above: returning to a tab brings back its saved back stack instead
        // of a fresh screen, and launchSingleTop avoids a second copy when the tab is already on
        // top.
        restoreState = true
    }
}

// Identifiants de routes de navigation.
private const val BROWSE_ROUTE = "browse/{source}"
/**
 * Fixed routes with no arguments; the brace parts of the other routes are navigation arguments
 * filled in when navigating.
 */
private const val ABOUT_ROUTE = "about"
private const val RADIO_ROUTE = "radio"
private const val WATCHES_ROUTE = "watches"
private const val CATALOG_ROUTE = "catalog/{catalog}"
private const val CATALOG_ITEM_ROUTE = "catalog/{catalog}/item"
private const val PLAYLIST_ROUTE = "playlist/{playlist}"
