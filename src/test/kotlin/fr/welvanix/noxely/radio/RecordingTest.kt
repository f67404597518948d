package fr.welvanix.noxely.radio

import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import fr.welvanix.noxely.NoxelyApp
import fr.welvanix.noxely.idleUntil
import fr.welvanix.noxely.library.LocalMediaScanner
import fr.welvanix.noxely.model.SourceKind
import fr.welvanix.noxely.stubs.MediaStoreStub
import fr.welvanix.noxely.stubs.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import fr.welvanix.noxely.AppTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Recordings from the stand-in stations, through RecordingService, RecordingSink and the MediaStore stand-in. */
@RunWith(AppTestRunner::class)
class RecordingTest {
    private val app = ApplicationProvider.getApplicationContext<NoxelyApp>()
    /**
     * The looped audio is read from a path relative to the working directory.
     */
    private val audio = File("stubs/data/media/radio.mp3").readBytes()

    @Before fun device() {
        StubServer.start()
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
        // The scanner's permissions are granted so that the recording can appear in the library.
        shadowOf(app).grantPermissions(*LocalMediaScanner.requiredPermissions())
    }

    /**
     * The station is found by the end of its stream URL among the popular stations of the stub
     * directory.
     */
    private fun station(path: String) =
        runBlocking { app.container.radio.popular().getOrThrow().first { it.streamUrl.endsWith(path) } }

    /** Runs the service the app started, as Android would. */
    private fun runStarted(): ServiceController<RecordingService> =
        Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    private fun recorded(): Pair<String, ByteArray> {
        // The test waits until the library lists a recording, then requires exactly one.
        idleUntil { app.container.library.entries.value.any { it.source == SourceKind.RECORDING } }
        val entry = app.container.library.entries.value.single { it.source == SourceKind.RECORDING }
        val bytes = app.contentResolver.openInputStream(Uri.parse(entry.uri))!!.use { it.readBytes() }
        // The size stored in the entry must match the bytes that can actually be read.
        assertEquals(entry.sizeBytes, bytes.size.toLong())
        return entry.title to bytes
    }

    /** The audio the stand-in loops, from [offset] in the stream: the metadata blocks are not recorded. */
    private fun isStreamAudio(bytes: ByteArray, offset: Int) = bytes.withIndex().all { (i, b) -> b == audio[(offset + i) % audio.size] }

    @Test fun aStoppedRecordingLandsInTheLibraryWithItsBytes() {
        RecordingService.start(app, station("jazz-nocturne"))
        val service = runStarted()
        // Recording stops only after more than 20000 bytes, so the check below can require that
        // size.
        idleUntil { Recorder.status.value.bytes > 20_000 }
        RecordingService.stop(app)
        // stop() must ask Android to stop the service, and the test then destroys the service
        // itself, as Android would.
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        val (_, bytes) = recorded()
        assertTrue(bytes.size > 20_000 && isStreamAudio(bytes, 0))
    }

    @Test fun aRecordingUnder16KiBIsDropped() {
        // The stream of "Info Continue" ends after 12 KiB.
        RecordingService.start(app, station("info-continue"))
        val service = runStarted()
        // The service stops itself when the stream ends, and 12 KiB is under the 16 KiB floor, so
        // no row must be written.
        idleUntil { shadowOf(service.get()).isStoppedBySelf }
        val rows = app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!
        assertEquals(0, rows.use { it.count })
    }

    @Test fun aScheduledRecordingTakesTheWantedTitleFromItsStartToItsEnd() {
        // The wanted text "so what" is lowercase, and it must still match the on-air title Miles
        // Davis - So What.
        RecordingService.start(app, station("jazz-nocturne"), "so what")
        val service = runStarted()
        idleUntil { shadowOf(service.get()).isStoppedBySelf }
        val (title, bytes) = recorded()
        assertEquals("Miles Davis - So What", title)
        // On air from 1 s to 3 s of the stream, in blocks of 2048 bytes every 50 ms.
        assertEquals(40 * 2048, bytes.size)
        // Worked numbers: 1 s at one 2048-byte block per 50 ms is 20 blocks, so the audio starts
        // at offset 20 × 2048 = 40960. The 2 s on air make 40 blocks, which is 81920 bytes.
        assertTrue(isStreamAudio(bytes, 20 * 2048))
    }
}
