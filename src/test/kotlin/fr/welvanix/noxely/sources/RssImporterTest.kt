/*
 * Serves an inline RSS feed from a JDK HttpServer on a free local port and imports it with
 * RssImporter. The test checks the channel title, the kept episodes, their durations and artwork,
 * and their source kind. A second test shows that a non-HTTP link fails without any server.
 */
package fr.welvanix.noxely.sources

import com.sun.net.httpserver.HttpServer
import fr.welvanix.noxely.model.SourceKind
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RssImporterTest {

    /**
     * Four items. Three have enclosures, one of them video. The last has none and is not imported.
     * Durations come in seconds, mm:ss and h:mm:ss forms.
     */
    private val feed = """
        <rss><channel><title>Ondes</title><itunes:image href="https://feeds.example/ondes.png"/>
          <item><title>Un</title><enclosure url="https://feeds.example/1.mp3" type="audio/mpeg"/>
            <itunes:duration>3600</itunes:duration></item>
          <item><title>Deux</title><enclosure url="https://feeds.example/2.mp3" type="audio/mpeg"/>
            <itunes:duration>02:05</itunes:duration><itunes:image href="https://feeds.example/2.png"/></item>
          <item><title>Trois</title><enclosure url="https://feeds.example/3.mp4" type="video/mp4"/>
            <itunes:duration>1:02:03</itunes:duration></item>
          <item><title>Sans fichier</title></item>
        </channel></rss>
    """.trimIndent()

    @Test
    fun feedServedLocallyImportsAsEpisodes() = runBlocking {
        // Port 0 lets the system pick a free port, read back below from server.address.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/feed") { ex ->
                val body = feed.toByteArray()
                // The declared length matches the body's bytes. Closing the body completes the
                // exchange.
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val result = RssImporter().import("http://localhost:${server.address.port}/feed").getOrThrow()
            assertEquals("Ondes", result.title)
            assertEquals(listOf("Un", "Deux", "Trois"), result.episodes.map { it.title })
            // 3600 s gives 3,600,000 ms. 02:05 is 125 s, giving 125,000 ms. 1:02:03 is 3723 s,
            // giving 3,723,000 ms.
            assertEquals(listOf(3_600_000L, 125_000L, 3_723_000L), result.episodes.map { it.durationMs })
            // Items without their own itunes:image take the channel's image. Only "Deux" has its
            // own.
            assertEquals(
                listOf("https://feeds.example/ondes.png", "https://feeds.example/2.png", "https://feeds.example/ondes.png"),
                result.episodes.map { it.artworkUri },
            )
            assertEquals(SourceKind.PODCAST, result.episodes.first().source)
        } finally {
            // In finally, so the port is released even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun linkWithoutHttpSchemeIsRefused() = runBlocking {
        // The scheme is refused before any connection is tried.
        val error = RssImporter().import("ftp://feeds.example/feed.xml").exceptionOrNull()
        assertEquals("Le lien doit commencer par http:// ou https://", error?.message)
    }
}
