package fr.welvanix.noxely.sync

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Store persistant de la config de sync (`server.json` dans `filesDir`).
 */
class ServerSettings(
    context: Context,
    private val scope: CoroutineScope,
) {
    private val file = File(context.filesDir, "server.json")
    private val json = Json { ignoreUnknownKeys = true }
    private val mutex = Mutex()
    private val _config = MutableStateFlow(ServerConfig())
    val config: StateFlow<ServerConfig> = _config.asStateFlow()

    init {
        // The file is read asynchronously, so config holds default values until this read
        // completes; the read holds the mutex, so an update waits for the file's contents.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { mutex.withLock { _config.value = read() } }
    }

    suspend fun update(transform: (ServerConfig) -> ServerConfig) = mutex.withLock {
        val newConfig = transform(_config.value)
        // Observers see the new value before it is persisted, and it stays in memory even if the
        // write fails.
        _config.value = newConfig
        write(newConfig)
    }

    suspend fun save(url: String, token: String) = update { it.copy(baseUrl = url, token = token) }

    private suspend fun read(): ServerConfig = withContext(Dispatchers.IO) {
        // A missing file or any decode failure yields defaults rather than an error.
        if (!file.exists()) return@withContext ServerConfig()
        try {
            json.decodeFromString(file.readText())
        } catch (t: Throwable) {
            ServerConfig()
        }
    }

    // Écrit dans un fichier temporaire puis le renomme par-dessus le fichier final.
    private suspend fun write(config: ServerConfig): Boolean = withContext(Dispatchers.IO) {
        // The temp file sits in the same directory as the target, so the rename replaces it in
        // place.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(json.encodeToString(config))
        tmp.renameTo(file)
    }
}
