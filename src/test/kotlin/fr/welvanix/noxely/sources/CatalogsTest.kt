/*
 * Queries ArchiveOrgCatalog, an underground variant limited to two collections, WikimediaCatalog
 * and ArtworkFinder against StubServer, which starts once per class. Each call returns a Result.
 * Successes are checked for ids, titles, formats and byte sizes, and failures for the catalog's
 * own message. File sizes are checked by downloading the returned URI and counting its bytes.
 */
package fr.welvanix.noxely.sources

import fr.welvanix.noxely.library.ArtworkFinder
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.model.MediaKind
import fr.welvanix.noxely.model.SourceKind
import fr.welvanix.noxely.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.net.URL

/** The catalogs and the artwork lookup, built as AppContainer builds them, against the stand-ins of their servers. */
class CatalogsTest {
    companion object {
        @JvmStatic @BeforeClass fun stubs() = StubServer.start()
    }

    private val archive = ArchiveOrgCatalog()
    /**
     * The second argument lists the only collections this catalog searches.
     */
    private val underground = ArchiveOrgCatalog(CatalogId.UNDERGROUND, listOf("netlabels", "freemusicarchive"))

    /**
     * getOrThrow makes a failed search fail the test with the catalog's exception. The set makes
     * the comparison ignore result order.
     */
    private fun Result<List<CatalogItem>>.ids() = getOrThrow().map { it.id }.toSet()

    @Test fun archiveFindsAnItemAndKeepsTheLightestFormatOfEachTrack() = runBlocking {
        // The soundboard matches too, but is access-restricted.
        val item = archive.search("Grateful Dead").getOrThrow().single()
        val tracks = archive.tracks(item).getOrThrow()
        assertEquals(listOf("New Minglewood Blues", "Loser"), tracks.map { it.title })
        // Each track comes as flac, ogg and mp3: the mp3 is the smallest file.
        assertTrue(tracks.all { it.uri.endsWith(".mp3") && it.durationMs == 1000L })
        // The reported size must equal the byte count actually served at the track's URI.
        assertEquals(tracks[0].sizeBytes, URL(tracks[0].uri).readBytes().size.toLong())
    }

    @Test fun archiveRefusesARestrictedItem() = runBlocking {
        val item = CatalogItem("gd1977-05-09-sbd", "Grateful Dead Soundboard", "Grateful Dead")
        // The message is built from the item's title.
        assertEquals("« Grateful Dead Soundboard » est en accès restreint sur archive.org", archive.tracks(item).exceptionOrNull()?.message)
    }

    @Test fun undergroundSearchesOnlyItsCollectionsAndTheLanguageNarrows() = runBlocking {
        assertEquals(setOf("ambient-dawn", "fma-ambient-nights", "ambient-field-recordings"), archive.search("ambient").ids())
        assertEquals(setOf("ambient-dawn", "fma-ambient-nights"), underground.search("ambient").ids())
        // The language argument narrows the two underground hits to one.
        assertEquals(setOf("fma-ambient-nights"), underground.search("ambient", "French").ids())
    }

    @Test fun aNonSuccessAnswerIsAFailureWithTheCatalogsMessage() = runBlocking {
        // An empty query makes a q that archive.org refuses with 400.
        assertEquals("archive.org a répondu 400", archive.search("").exceptionOrNull()?.message)
    }

    @Test fun wikimediaKeepsOnlyPlayableFiles() = runBlocking {
        val wikimedia = WikimediaCatalog()
        // The MIDI waltz is audio too, but not playable.
        val items = wikimedia.search("Chopin", null).getOrThrow()
        assertEquals(setOf("Chopin - Nocturne op. 9 no. 2", "Chopin - Prelude op. 28 no. 4"), items.map { it.title }.toSet())
        // The item is picked by its licence hint, since the two results differ in it.
        val track = wikimedia.tracks(items.first { it.hint == "CC BY-SA 4.0" }).getOrThrow().single()
        assertEquals(track.sizeBytes, URL(track.uri).readBytes().size.toLong())
    }

    @Test fun artworkFinderGivesThe600pxCoverOrNothingWithoutAQuery() = runBlocking {
        // The title below is a file name with a track prefix and an extension, and the lookup
        // still returns the cover.
        fun entry(title: String, artist: String) = MediaEntry("e", SourceKind.URL, MediaKind.AUDIO, title, artist, "https://media.example/a.mp3")
        assertEquals("https://is1-ssl.mzstatic.com/image/thumb/Music/chopin-nocturnes/600x600bb.jpg",
            ArtworkFinder().find(entry("02 - Nocturne op. 9 no. 2.mp3", "Chopin")))
        // Empty title and artist give null.
        assertNull(ArtworkFinder().find(entry("", "")))
    }
}
