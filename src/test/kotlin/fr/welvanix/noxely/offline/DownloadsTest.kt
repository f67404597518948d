package fr.welvanix.noxely.offline

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.test.core.app.ApplicationProvider
import fr.welvanix.noxely.AppTestRunner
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
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(AppTestRunner::class)
class DownloadsTest {
    private val app = ApplicationProvider.getApplicationContext<NoxelyApp>()
    private val tracker get() = app.container.downloads
    private var service: ServiceController<NoxelyDownloadService>? = null
    private var startId = 0

    @Before
    fun setUp() {
        StubServer.start()
        // DownloadService keeps its manager per service class in a static map: each test's app has its own.
        DownloadService::class.java.getDeclaredField("downloadManagerHelpers")
            .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        MainScope().launch { tracker.states.collect {} }
        // The device is online: Robolectric's network lacks the VALIDATED capability until told.
        val network = app.getSystemService(ConnectivityManager::class.java)!!
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, online)
        shadowOf(network).networkCallbacks.forEach { it.onCapabilitiesChanged(network.activeNetwork!!, online) }
    }

    /** Hands the intents the app started to the download service, as Android would; returns their number. */
    private fun deliverStarts(): Int {
        var count = 0
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return count
            count++
            val running = service?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            if (running != null) running.get().onStartCommand(intent, 0, ++startId)
            else {
                service?.destroy()
                service = Robolectric.buildService(NoxelyDownloadService::class.java, intent).create().startCommand(0, ++startId)
            }
        }
    }

    private fun remote(name: String) =
        MediaEntry(name, SourceKind.URL, MediaKind.AUDIO, name, "", "https://media.example/$name")

    @Test
    fun aRemoteEntryDownloadsIntoTheCache() {
        val entry = remote("sine-440.wav")
        tracker.download(entry)
        assertEquals(1, deliverStarts())
        idleUntil { tracker.states.value[entry.id]?.isComplete == true }
        assertEquals(File("stubs/data/media/sine-440.wav").length(), app.container.offline.cacheSizeBytes())
    }

    @Test
    fun aFailedDownloadIsRetriedAfter5s15s45sThenLeftFailed() {
        val entry = remote("absent.wav")
        var failures = 0
        app.container.offline.downloadManager.addListener(object : DownloadManager.Listener {
            override fun onDownloadChanged(m: DownloadManager, d: Download, e: Exception?) {
                if (d.state == Download.STATE_FAILED) failures++
            }
        })
        tracker.download(entry)
        deliverStarts()
        for ((attempt, delaySeconds) in listOf(5L, 15L, 45L).withIndex()) {
            idleUntil { failures == attempt + 1 }
            assertTrue(tracker.states.value.getValue(entry.id).isRetrying)
            idleUntil(Duration.ofSeconds(delaySeconds - 1)) { true }
            assertEquals(0, deliverStarts())
            idleUntil(Duration.ofSeconds(1)) { true }
            assertEquals(1, deliverStarts())
        }
        idleUntil { failures == 4 }
        idleUntil(Duration.ofMinutes(5)) { true }
        assertEquals(0, deliverStarts())
        val state = tracker.states.value.getValue(entry.id)
        assertTrue(state.isFailed)
        assertFalse(state.isRetrying)
    }
}
