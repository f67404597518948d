/*
 * Keeps the playlists in memory as a StateFlow and mirrors them to a JSON file in the app's files
 * directory. Loading and every change run under one mutex, so they happen one at a time. Each
 * change goes through mutate, which applies a transform to the current list, publishes the result
 * and then rewrites the whole file. Lookups by id read the current value without taking the lock.
 */
package fr.welvanix.noxely.library

import android.content.Context
import fr.welvanix.noxely.model.Playlist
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
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Playlist store: playlists are lists of entry ids, persisted as a JSON file.
 */
class PlaylistStore(
    context: Context,
    scope: CoroutineScope,
) {
    private val file = File(context.filesDir, "playlists.json")
    /**
     * Extra fields in the stored JSON are skipped instead of failing the whole decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val mutex = Mutex()

    private val _playlists = MutableStateFlow<List<Playlist>>(emptyList())
    val playlists: StateFlow<List<Playlist>> = _playlists.asStateFlow()

    init {
        // The initial load holds the mutex, so a mutate that comes first waits for the file's
        // contents instead of writing an empty list over them.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            mutex.withLock { _playlists.value = read() }
        }
    }

    /**
     * The new playlist is appended, so the last element of the result is the one just created. A
     * name of "  " trims to blank and falls back to the default title.
     */
    suspend fun create(name: String): Playlist =
        mutate { current ->
            current + Playlist(
                id = UUID.randomUUID().toString(),
                name = name.trim().ifBlank { "Sans titre" },
                createdAt = System.currentTimeMillis(),
            )
        }.last()

    suspend fun delete(id: String) {
        mutate { current -> current.filterNot { it.id == id } }
    }

    suspend fun rename(id: String, name: String) {
        mutate { current ->
            current.map { playlist ->
                if (playlist.id == id) {
                    // A blank new name keeps the old one. An unknown id changes nothing but still
                    // rewrites the file.
                    playlist.copy(name = name.trim().ifBlank { playlist.name })
                } else {
                    playlist
                }
            }
        }
    }

    /** Appends entries to a playlist, ignoring duplicates already present. */
    suspend fun add(playlistId: String, entryIds: List<String>) {
        mutate { current ->
            current.map { playlist ->
                if (playlist.id == playlistId) {
                    // distinct keeps first occurrences in order: [a, b] plus [b, c] becomes [a, b,
                    // c].
                    playlist.copy(entryIds = (playlist.entryIds + entryIds).distinct())
                } else {
                    playlist
                }
            }
        }
    }

    suspend fun remove(playlistId: String, entryId: String) {
        mutate { current ->
            current.map { playlist ->
                if (playlist.id == playlistId) {
                    // Removes only the first matching occurrence of the entry id.
                    playlist.copy(entryIds = playlist.entryIds - entryId)
                } else {
                    playlist
                }
            }
        }
    }

    /**
     * Before the initial load finishes, this sees the empty starting list.
     */
    fun playlist(id: String): Playlist? = _playlists.value.find { it.id == id }

    private suspend fun mutate(transform: (List<Playlist>) -> List<Playlist>): List<Playlist> =
        mutex.withLock {
            val next = transform(_playlists.value)
            // The flow is updated before the disk write, so collectors see the change even if
            // writing then fails.
            _playlists.value = next
            write(next)
            next
        }

    // A missing or unreadable file yields an empty list.
    private suspend fun read(): List<Playlist> = withContext(Dispatchers.IO) {
        if (!file.exists()) return@withContext emptyList()
        // Malformed JSON also yields an empty list, which the next change writes over the file.
        runCatching { json.decodeFromString<List<Playlist>>(file.readText()) }
            .getOrDefault(emptyList())
    }

    // Writes to a temporary file first, then renames it over the real one.
    private suspend fun write(playlists: List<Playlist>) = withContext(Dispatchers.IO) {
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(json.encodeToString(playlists))
        tmp.renameTo(file)
    }
}
