/*
 * Drives the download tracker against the stub server, while DownloadHost hands the app's service
 * intents to the download service and counts failed downloads. One test checks that a finished
 * download fills the cache with exactly the file's size. The other walks the retry schedule for a
 * missing file by moving Robolectric's clock, and checks that no attempt is started early.
 */
package fr.welvanix.noxely.offline

import androidx.test.core.app.ApplicationProvider
import fr.welvanix.noxely.AppTestRunner
import fr.welvanix.noxely.DownloadHost
import fr.welvanix.noxely.NoxelyApp
import fr.welvanix.noxely.idleUntil
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.model.MediaKind
import fr.welvanix.noxely.model.SourceKind
import fr.welvanix.noxely.stubs.StubServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class DownloadsTest {
    private val app = ApplicationProvider.getApplicationContext<NoxelyApp>()
    private val tracker get() = app.container.downloads
    private lateinit var host: DownloadHost

    @Before
    fun setUp() {
        StubServer.start()
        MainScope().launch { tracker.states.collect {} }
        host = DownloadHost(app)
    }

    private fun remote(name: String) =
        MediaEntry(name, SourceKind.URL, MediaKind.AUDIO, name, "", "https://media.example/$name")

    @Test
    fun aRemoteEntryDownloadsIntoTheCache() {
        val entry = remote("sine-440.wav")
        tracker.download(entry)
        // One download request must produce exactly one start intent for the download service.
        assertEquals(1, host.deliverStarts())
        idleUntil { tracker.states.value[entry.id]?.isComplete == true }
        // The cache must hold exactly the stub file's byte count.
        assertEquals(File("stubs/data/media/sine-440.wav").length(), app.container.offline.cacheSizeBytes())
    }

    @Test
    fun aFailedDownloadIsRetriedAfter5s15s45sThenLeftFailed() {
        val entry = remote("absent.wav")
        tracker.download(entry)
        host.deliverStarts()
        // withIndex pairs attempts 0, 1 and 2 with delays of 5, 15 and 45 seconds.
        for ((attempt, delaySeconds) in listOf(5L, 15L, 45L).withIndex()) {
            idleUntil { host.failures == attempt + 1 && entry.id in tracker.states.value } // the index is read on IO
            assertTrue(tracker.states.value.getValue(entry.id).isRetrying)
            // Moving the clock to one second short of the delay must start nothing. The following
            // second must start exactly one retry.
            idleUntil(Duration.ofSeconds(delaySeconds - 1)) { true }
            assertEquals(0, host.deliverStarts())
            idleUntil(Duration.ofSeconds(1)) { true }
            assertEquals(1, host.deliverStarts())
        }
        // The fourth failure must leave the entry failed, and five more minutes must start no
        // further attempt.
        idleUntil { host.failures == 4 && tracker.states.value[entry.id]?.isFailed == true }
        idleUntil(Duration.ofMinutes(5)) { true }
        assertEquals(0, host.deliverStarts())
        val state = tracker.states.value.getValue(entry.id)
        assertTrue(state.isFailed)
        assertFalse(state.isRetrying)
    }
}
