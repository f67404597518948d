/*
 * Merges the device's media with imported entries and keeps previews that can only be looked up by
 * id. entries concatenates the imported store's flow with the in-memory scan, and is shared
 * eagerly, so it holds a value from construction. entry() searches imported, then local, then
 * previews. refreshLocal replaces the scan and raises scanning while it runs, and forget removes
 * an id from all three sources.
 */
package fr.welvanix.noxely.library

import fr.welvanix.noxely.model.MediaEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The library: the device's media merged with the imported entries, newest imports first.
 * Entries played without being kept (previews) can be resolved by id but are not listed.
 */
class LibraryRepository(
    private val scanner: LocalMediaScanner,
    private val imported: ImportedStore,
    private val scope: CoroutineScope,
) {
    private val local = MutableStateFlow<List<MediaEntry>>(emptyList())
    private val previews = MutableStateFlow<Map<String, MediaEntry>>(emptyMap())

    /**
     * Imported entries come before device ones; an id present in both sources appears twice in the
     * list.
     */
    val entries: StateFlow<List<MediaEntry>> = combine(imported.entries, local) { i, l -> i + l }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning.asStateFlow()

    fun entry(id: String): MediaEntry? =
        imported.entries.value.find { it.id == id } ?: local.value.find { it.id == id } ?: previews.value[id]

    fun hasLocalPermission(): Boolean = scanner.hasPermission()

    /** Scans the device again in the background. */
    fun refreshLocal() {
        scope.launch {
            _scanning.value = true
            try {
                // If scan throws, finally still clears the flag, and local keeps its previous
                // list.
                local.value = scanner.scan()
            } finally {
                _scanning.value = false
            }
        }
    }

    fun preview(entries: List<MediaEntry>) {
        // A later preview with the same id replaces the earlier one; inside this class, only
        // forget removes previews.
        previews.value = previews.value + entries.associateBy { it.id }
    }

    suspend fun forget(id: String) {
        imported.remove(id)
        local.value = local.value.filterNot { it.id == id }
        previews.value = previews.value - id
    }
}
