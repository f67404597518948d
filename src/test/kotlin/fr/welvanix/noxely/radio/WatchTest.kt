/*
 * Checks the watch feature end to end through the app's container. It adds watches to the shared
 * store, runs the scanner once and compares its outcome. It then checks each watch's found fields
 * and scan counts, and the RecordingService intent the scan queued. The second test starts
 * WatchService by hand. StubServer must be up and the store loaded before any watch is added,
 * which the @Before step ensures.
 */
package fr.welvanix.noxely.radio

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fr.welvanix.noxely.NoxelyApp
import fr.welvanix.noxely.idleUntil
import fr.welvanix.noxely.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import fr.welvanix.noxely.AppTestRunner
import org.robolectric.Shadows.shadowOf

/** Watches through the container's WatchStore and WatchScanner, and the watch service, against the stand-in stations. */
@RunWith(AppTestRunner::class)
class WatchTest {
    private val app = ApplicationProvider.getApplicationContext<NoxelyApp>()
    /**
     * A getter, so every read goes through the application's current container.
     */
    private val watches get() = app.container.watches

    @Before fun storeLoaded() {
        StubServer.start()
        // The store reads its file on the main looper at start.
        Thread.sleep(200)
        // The sleep gives the read time to post its work, and idle() runs it, so the store is
        // loaded before a test adds to it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun theScannerMarksTheMatchingWatchFoundAndStartsARecording() = runBlocking {
        watches.add("london calling")
        watches.add("Introuvable")
        val outcome = app.container.watchScanner.scan(app)
        // The second field is 2 here with two watches added, and 0 with none after clearAll below.
        assertEquals(ScanOutcome(4, 2, "The Clash - London Calling", "Rock Antenne"), outcome)
        // Destructuring follows insertion order. The first watch matches although its case differs
        // from the title on air.
        val (found, other) = watches.watches.value
        assertEquals(Triple(true, "Rock Antenne", "The Clash - London Calling"), Triple(found.isFound, found.foundOn, found.foundTitle))
        assertFalse(other.isFound)
        // Each watch's counter rose by one from the single scan, found or not.
        assertEquals(listOf(1, 1), watches.watches.value.map { it.scans })
        val started = shadowOf(app).nextStartedService
        assertEquals(RecordingService::class.java.name, started.component?.className)
        assertEquals("london calling", started.getStringExtra("wanted"))

        // The second scan queues no service, since the shadow's started-service queue is empty
        // afterwards.
        watches.clearAll()
        assertEquals(ScanOutcome(0, 0, null, null), app.container.watchScanner.scan(app))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun theWatchServiceScansWhileOnAndStopsWhenAsked() {
        runBlocking { watches.add("Introuvable") }
        WatchService.start(app)
        // Robolectric does not run started services, so the queued intent is fed to buildService,
        // which creates the service and calls onStartCommand with startId 1.
        val service = Robolectric.buildService(WatchService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(WatchService.isRunning().value)
        idleUntil { watches.watches.value.single().scans == 1 }
        WatchService.stop(app)
        assertEquals(WatchService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // destroy() is called by hand; only after it does isRunning turn false.
        service.destroy()
        assertFalse(WatchService.isRunning().value)
    }
}
