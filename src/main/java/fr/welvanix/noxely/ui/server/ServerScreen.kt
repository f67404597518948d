/*
 * Shows the settings screen as three tabs over a lazy list, with a header and a footer on every
 * tab. The stored server configuration flows in from `container.serverSettings`. It fills local
 * URL and token fields, which are written back only through save. One shared running flag gates
 * every sync trigger, so the Connection and Sync tabs cannot start two syncs at once.
 */
package fr.welvanix.noxely.ui.server

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.saveable.rememberSaveable
import fr.welvanix.noxely.AppContainer
import kotlinx.coroutines.launch

/**
 * The position of each title is the tab index that the `when` on `selectedTab` switches on, so
 * reordering these titles changes which content each tab shows.
 */
private val SETTINGS_TABS = listOf("🔌 Connexion", "🔄 Synchronisation", "📱 Application")

@Composable
fun ServerScreen(
    container: AppContainer,
    onOpenAbout: () -> Unit,
    onMessage: (String) -> Unit,
    contentPadding: PaddingValues,
) {
    // Only the tab index is saveable; the typed URL, token and message below use plain `remember`
    // and are lost when the activity is recreated.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    val config by container.serverSettings.config.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // These are edit buffers: typing changes only these values, and the stored configuration
    // changes only when the save or test actions call `save(url, token)`.
    var url by remember { mutableStateOf("") }
    var token by remember { mutableStateOf("") }
    // The same state object is read and written here through `isRunning` and is also passed to
    // `runSyncAndReport`.
    val running = remember { mutableStateOf(false) }
    var isRunning by running
    var message by remember { mutableStateOf<String?>(null) }

    // Lance une synchronisation, sauf si une est déjà en cours.
    val runSync: () -> Unit = remember(scope, onMessage, container) {
        {
            // `isRunning` is set to true before the coroutine starts, so a second tap in the same
            // frame already sees true and is ignored.
            if (!isRunning) {
                isRunning = true
                scope.launch {
                    try {
                        runSyncAndReport(container, running, onMessage)
                    } finally {
                        isRunning = false
                    }
                }
            }
        }
    }

    // Synchronise les champs une fois la configuration chargée.
    LaunchedEffect(config.baseUrl, config.token) {
        // Only blank fields are filled. If the user has typed "a" and the configuration later
        // emits a new URL, "a" is kept. A field the user has cleared is refilled on the next
        // configuration change.
        if (url.isBlank()) url = config.baseUrl
        if (token.isBlank()) token = config.token
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // ── Enseigne ─────────────────────────────────────────────────────────
        Column(
            modifier = Modifier.padding(horizontal = 16.dp).padding(top = 12.dp, bottom = 8.dp),
        ) {
            Text("Réglages", style = MaterialTheme.typography.displaySmall)
            Text(
                "Le serveur cherche, guette les radios et enregistre. Le téléphone ne fait que récupérer " +
                    "les fichiers prêts — c'est ce qui préserve la batterie.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // ── Barre d'onglets ──────────────────────────────────────────────────
        ScrollableTabRow(selectedTabIndex = selectedTab, edgePadding = 16.dp) {
            SETTINGS_TABS.forEachIndexed { index, title ->
                Tab(
                    selected = selectedTab == index,
                    onClick = { selectedTab = index },
                    text = { Text(title) },
                )
            }
        }

        // ── Contenu du groupe sélectionné ────────────────────────────────────
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header and footer items sit outside the `when`, so they appear on every tab.
            item { serverScreenHeader() }

            // Here `else` covers index 2 and any other value of `selectedTab`.
            when (selectedTab) {
                // ── Onglet 0 : Connexion au serveur ───────────────────────
                0 -> item {
                    connectionSettings(
                        config = config,
                        url = url,
                        onUrlChange = { url = it },
                        token = token,
                        onTokenChange = { token = it },
                        onSave = {
                            scope.launch {
                                // `save` finishes before the confirmation text is set, so the
                                // message appears only after the write has returned.
                                container.serverSettings.save(url, token)
                                message = "Configuration enregistrée."
                            }
                        },
                        onTestAndRunSync = {
                            scope.launch {
                                // The save finishes before `runSync` is called. `runSync` then
                                // starts its own coroutine and may return at once if a sync is
                                // already running.
                                container.serverSettings.save(url, token)
                                runSync()
                            }
                        },
                        isRunning = isRunning,
                        message = message,
                    )
                }

                // ── Onglet 1 : Synchronisation (Paramètres + État actuel) ──
                1 -> {
                    item { syncSettings(config) }
                    // This passes the same `runSync` lambda that the Connection tab uses, so both
                    // triggers share one guard.
                    item { syncStatus(config = config, onSyncNow = runSync, isRunning = isRunning) }
                }

                // ── Onglet 2 : Application ──────────────────────────────────
                else -> {
                    item { appSettings(container) }
                    item { aboutSection(onOpenAbout) }
                }
            }

            item { serverScreenFooter() }
        }
    }
}
