package fr.welvanix.noxely.library

import android.content.Context
import fr.welvanix.noxely.model.MediaEntry
import java.io.File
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
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Persistent store for imported media entries, kept as JSON in the app's files directory.
 */
class ImportedStore(context: Context, private val scope: CoroutineScope) {

    private val file = File(context.filesDir, "imported.json")
    private val json = Json { ignoreUnknownKeys = true }
    private val mutex = Mutex()

    private val _entries = MutableStateFlow<List<MediaEntry>>(emptyList())
    val entries: StateFlow<List<MediaEntry>> = _entries.asStateFlow()

    init {
        // The load holds the mutex, so an add, setArtwork or remove waits for the file's contents.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { mutex.withLock { _entries.value = read() } }
    }

    /** Adds the entries not already present (by id). Newest first. Returns how many were added. */
    suspend fun add(candidates: List<MediaEntry>): Int = mutex.withLock {
        val known = _entries.value.map { it.id }.toHashSet()
        val fresh = candidates.filter { it.id !in known }
        if (fresh.isEmpty()) return 0
        // New entries go before existing ones, keeping their order from candidates; duplicates
        // within candidates itself are not filtered.
        val next = fresh + _entries.value
        _entries.value = next
        write(next)
        return fresh.size
    }

    /** Sets an item's artwork URI. */
    suspend fun setArtwork(id: String, artworkUri: String) = mutex.withLock {
        val next = _entries.value.map { if (it.id == id) it.copy(artworkUri = artworkUri) else it }
        // List equality compares entries by value, so an unknown id or an unchanged URI skips the
        // write.
        if (next != _entries.value) {
            _entries.value = next
            write(next)
        }
    }

    suspend fun remove(id: String) = mutex.withLock {
        val next = _entries.value.filterNot { it.id == id }
        // A size check is enough because filterNot only ever drops entries.
        if (next.size != _entries.value.size) {
            _entries.value = next
            write(next)
        }
    }

    private suspend fun read(): List<MediaEntry> = withContext(Dispatchers.IO) {
        if (!file.exists()) emptyList()
        else runCatching {
            json.decodeFromString(ListSerializer(MediaEntry.serializer()), file.readText())
        }.getOrDefault(emptyList())
    }

    /** Writes to a temporary file first, then renames it over the store file. */
    private suspend fun write(entries: List<MediaEntry>) = withContext(Dispatchers.IO) {
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(json.encodeToString(ListSerializer(MediaEntry.serializer()), entries))
        // The result of renameTo is ignored, so a failed rename leaves memory and disk out of
        // step.
        tmp.renameTo(file)
    }
}
