package fr.welvanix.noxely.ui.server

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.sync.ServerConfig
import fr.welvanix.noxely.ui.about.AppInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The sections of ServerScreen, one card each.

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
private fun Note(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
internal fun serverScreenHeader() {
    Note("Le téléphone se connecte à votre serveur Noxely avec une adresse et un jeton.")
}

@Composable
internal fun connectionSettings(
    config: ServerConfig,
    url: String,
    onUrlChange: (String) -> Unit,
    token: String,
    onTokenChange: (String) -> Unit,
    onSave: () -> Unit,
    onTestAndRunSync: () -> Unit,
    isRunning: Boolean,
    message: String?,
) = Section("Serveur") {
    Note(if (config.isConfigured()) "Connecté à ${config.baseUrl}" else "Aucun serveur configuré")
    OutlinedTextField(url, onUrlChange, Modifier.fillMaxWidth(), label = { Text("Adresse du serveur") }, singleLine = true)
    OutlinedTextField(token, onTokenChange, Modifier.fillMaxWidth(), label = { Text("Jeton") }, singleLine = true)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onSave) { Text("Enregistrer") }
        Button(onClick = onTestAndRunSync, enabled = !isRunning) { Text("Tester et synchroniser") }
    }
    message?.let { Note(it) }
}

@Composable
internal fun syncSettings(config: ServerConfig) = Section("Synchronisation") {
    Note("Les nouveaux titres du serveur sont téléchargés dans Music/Noxely puis ajoutés à la bibliothèque.")
    Note("Position de reprise : ${config.cursor}")
}

@Composable
internal fun syncStatus(config: ServerConfig, onSyncNow: () -> Unit, isRunning: Boolean) = Section("État") {
    val last = config.lastSyncAt.takeIf { it > 0 }?.let { SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE).format(Date(it)) }
    Note(last?.let { "Dernière synchronisation : $it · ${config.lastResult}" } ?: "Jamais synchronisé")
    Button(onClick = onSyncNow, enabled = !isRunning && config.isConfigured()) {
        Text(if (isRunning) "Synchronisation…" else "Synchroniser maintenant")
    }
}

@Composable
internal fun appSettings(container: AppContainer) = Section("Application") {
    val imported by container.imported.entries.collectAsStateWithLifecycle()
    Note("${imported.size} élément(s) importé(s)")
}

@Composable
internal fun aboutSection(onOpenAbout: () -> Unit) = Section("À propos") {
    TextButton(onClick = onOpenAbout) { Text("À propos de Noxely") }
}

@Composable
internal fun serverScreenFooter() {
    Note("${AppInfo.NAME} ${AppInfo.VERSION}")
}
