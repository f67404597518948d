/*
 * Searches LibriVoxCatalog by author, with and without a language, then lists one book's chapters.
 * LibriVoxCatalog reads that book's feed through the RssImporter passed to its constructor.
 * StubServer is started before the test.
 */
package fr.welvanix.noxely.sources

import fr.welvanix.noxely.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LibriVox through its stand-in; Robolectric because the book's feed goes through RssImporter (android.util.Xml). */
@RunWith(RobolectricTestRunner::class)
class LibriVoxCatalogTest {
    @Before fun stubs() = StubServer.start()

    @Test fun searchesByTitleAndAuthorAndTheTracksComeThroughTheBooksFeed() = runBlocking {
        val librivox = LibriVoxCatalog(RssImporter())
        // Without a language two books match. The French filter below keeps one.
        assertEquals(2, librivox.search("Jules Verne", null).getOrThrow().size)
        val book = librivox.search("Jules Verne", "French").getOrThrow().single()
        assertEquals("Le Tour du monde en quatre-vingts jours" to "Jules Verne", book.title to book.subtitle)
        val tracks = librivox.tracks(book).getOrThrow()
        assertEquals(listOf("Chapitre 1", "Chapitre 2"), tracks.map { it.title })
        // Every chapter URI lies under the book's download path, and each reports 1000 ms.
        assertTrue(tracks.all { it.uri.startsWith("https://librivox.org/download/47/") && it.durationMs == 1000L })
        // Nothing found is LibriVox's 404: an empty result, not a failure.
        assertEquals(emptyList<CatalogItem>(), librivox.search("Proust", null).getOrThrow())
    }
}
