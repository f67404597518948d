package fr.welvanix.noxely.radio

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Watch store: the titles watched on the radio, persisted as a JSON file (`watches.json`).
 */
class WatchStore(
    context: Context,
    scope: CoroutineScope,
) {
    private val file = File(context.filesDir, "watches.json")
    /**
     * Unknown keys are skipped, so a file with extra fields still loads.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val mutex = Mutex()

    private val _watches = MutableStateFlow<List<Watch>>(emptyList())
    val watches: StateFlow<List<Watch>> = _watches.asStateFlow()

    init {
        // The load holds the mutex, so an add, remove or mark waits for the file's contents.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { mutex.withLock { _watches.value = read() } }
    }

    suspend fun add(query: String) {
        // Queries are stored trimmed; duplicates are allowed, each with its own UUID.
        mutate { it + Watch(id = UUID.randomUUID().toString(), query = query.trim()) }
    }

    suspend fun remove(id: String) {
        mutate { current -> current.filterNot { it.id == id } }
    }

    suspend fun clearAll() {
        mutate { emptyList() }
    }

    /** Watches not found yet. */
    fun pending(): List<Watch> = _watches.value.filterNot { it.isFound }

    suspend fun markFound(id: String, stationName: String, title: String) {
        mutate { current ->
            current.map { if (it.id == id) it.copy(isFound = true, foundOn = stationName, foundTitle = title) else it }
        }
    }

    /** Counts one more scan for each watch in [ids], stamped now. */
    suspend fun markScanned(ids: List<String>) {
        // One timestamp for every watch in this batch.
        val now = System.currentTimeMillis()
        // Ids no longer in the list are ignored.
        mutate { current ->
            current.map { if (it.id in ids) it.copy(lastScanAt = now, scans = it.scans + 1) else it }
        }
    }

    /**
     * Memory and file change under the same lock, so writes reach the file in the order the
     * changes were made.
     */
    private suspend fun mutate(transform: (List<Watch>) -> List<Watch>) = mutex.withLock {
        val next = transform(_watches.value)
        _watches.value = next
        write(next)
    }

    // A missing or unreadable file yields an empty list.
    private suspend fun read(): List<Watch> = withContext(Dispatchers.IO) {
        if (!file.exists()) return@withContext emptyList()
        runCatching { json.decodeFromString<List<Watch>>(file.readText()) }.getOrDefault(emptyList())
    }

    // Writes to a temporary file first, then renames it over the real one.
    private suspend fun write(watches: List<Watch>) = withContext(Dispatchers.IO) {
        // Beside the real file, so the rename stays within one folder.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(json.encodeToString(watches))
        tmp.renameTo(file)
    }
}
