package fr.welvanix.noxely.sync

import kotlinx.serialization.Serializable

/**
 * Modèle sérialisé pour la configuration de sincronisation avec le serveur.
 */
@Serializable
data class ServerConfig(
    val baseUrl: String = "",
    val token: String = "",
    val cursor: Long = 0,
    val lastSyncAt: Long = 0,
    /** Résultat textuel de la dernière synchronisation. */
    val lastResult: String = "",
) {
    /**
     * Both fields must be non-blank, so a whitespace-only URL or token counts as not configured.
     */
    fun isConfigured(): Boolean = baseUrl.isNotBlank() && token.isNotBlank()
}
