package fr.welvanix.noxely.radio

import fr.welvanix.noxely.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test

/** The directory, as AppContainer builds it, against the stand-in of Radio Browser and its stations' streams. */
class RadioDirectoryTest {
    companion object {
        @JvmStatic @BeforeClass fun stubs() = StubServer.start()
    }

    /**
     * Built with its defaults, as AppContainer builds it.
     */
    private val radio = RadioDirectory()

    @Test fun popularWithAGenreAndSearchByName() = runBlocking {
        // Most clicked first; "Pop Direct" is HLS and is left out, the broken "Jazz Perdu" is hidden.
        assertEquals(listOf("Rock Antenne", "Chanson Douce"), radio.popular("pop").getOrThrow().map { it.name })
        assertEquals(listOf("Jazz Nocturne"), radio.popular("jazz").getOrThrow().map { it.name })
        // The query is trimmed and case is ignored: " douce " finds "Chanson Douce".
        val found = radio.search(" douce ").getOrThrow().single()
        // The subtitle joins country, genre and bitrate with " · ".
        assertEquals("France · Chanson · 96 kbps", found.subtitle)
        assertEquals("http://stream.example/favicon/chanson-douce.png", found.faviconUrl)
    }

    @Test fun nowPlayingReadsTheTitleOnAirAndNullWithoutMetadata() = runBlocking {
        assertEquals("Nuit Bleue - Ouverture", radio.nowPlaying("http://stream.example/jazz-nocturne"))
        // A stream without metadata gives null, not an error.
        assertNull(radio.nowPlaying("http://stream.example/info-continue"))
    }
}
