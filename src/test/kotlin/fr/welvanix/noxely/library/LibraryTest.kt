package fr.welvanix.noxely.library

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import fr.welvanix.noxely.AppTestRunner
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.model.MediaKind
import fr.welvanix.noxely.model.SourceKind
import fr.welvanix.noxely.stubs.MediaStoreStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class LibraryTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * SupervisorJob keeps one failing child from cancelling the stores' other work in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Test
    fun playlistChangesSurviveANewStore() = runBlocking {
        val store = PlaylistStore(app, scope)
        // Names are trimmed, so "  Route  " becomes Route and a blank name becomes Sans titre, as
        // asserted below.
        val road = store.create("  Route  ")
        val blank = store.create(" ")
        // The list expected at the end is [b], so the single remove of a leaves no copy of a
        // behind.
        store.add(road.id, listOf("a", "b", "a"))
        store.remove(road.id, "a")
        store.delete(blank.id)
        assertEquals("Sans titre", blank.name)

        PlaylistStore(app, scope).create("Soir") // a new start, whose change comes before the file has loaded
        val reopened = PlaylistStore(app, scope)
        // The test waits up to five seconds for the first non-empty emission, because the reopened
        // store fills playlists only after it reads its data.
        val lists = withTimeout(5_000) { reopened.playlists.first { it.isNotEmpty() } }
        // The deleted blank playlist is absent and Soir is present, so the early create survives
        // alongside the loaded Route.
        assertEquals(listOf("Route" to listOf("b"), "Soir" to emptyList()), lists.map { it.name to it.entryIds })
    }

    @Test
    fun deviceAndImportedEntriesAreMerged() = runBlocking {
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
        val scanner = LocalMediaScanner(app)
        // No permission has been granted yet, so the scanner must report none.
        assertFalse(scanner.hasPermission())
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO) // music allowed, videos refused
        fun insert(title: String, path: String, pending: Int = 0) = app.contentResolver.insert(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                put(MediaStore.MediaColumns.TITLE, title)
                put(MediaStore.MediaColumns.RELATIVE_PATH, path)
                // IS_PENDING 1 marks a file still being written, and En cours is expected to be
                // missing from the result.
                put(MediaStore.MediaColumns.IS_PENDING, pending)
            },
        )
        insert("Chanson", "Music/")
        // The assertion below expects items under Music/Noxely/ as RECORDING and other paths as
        // LOCAL.
        insert("Direct", "Music/Noxely/")
        insert("En cours", "Music/Noxely/", pending = 1)
        ImportedStore(app, scope).add(listOf(MediaEntry("url:1", SourceKind.URL, MediaKind.AUDIO, "Lien", "web", "https://media.example/1.mp3")))
        val imported = ImportedStore(app, scope) // a new start, whose add comes before the file has loaded
        imported.add(listOf(MediaEntry("url:2", SourceKind.URL, MediaKind.AUDIO, "Lien 2", "web", "https://media.example/2.mp3")))

        val library = LibraryRepository(scanner, imported, scope)
        library.refreshLocal()
        // Four entries means two MediaStore rows plus two imported links, with the pending row
        // left out.
        val entries = withTimeout(5_000) { library.entries.first { it.size == 4 } }

        assertEquals(
            setOf("Lien" to SourceKind.URL, "Lien 2" to SourceKind.URL, "Chanson" to SourceKind.LOCAL, "Direct" to SourceKind.RECORDING),
            entries.map { it.title to it.source }.toSet(),
        )
        // entry(id) must find the LOCAL entry by its id in the merged list.
        assertEquals("Chanson", library.entry(entries.first { it.source == SourceKind.LOCAL }.id)?.title)
    }
}
