package fr.welvanix.noxely

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import fr.welvanix.noxely.offline.NoxelyDownloadService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Android's part for the downloads: the network is up, and the intents the app starts reach the download service. */
class DownloadHost(private val app: Application) {
    private var service: ServiceController<NoxelyDownloadService>? = null
    private var startId = 0

    /** How many times a download has failed since this host was made. */
    var failures = 0
        private set

    init {
        // DownloadService keeps its manager per service class in a static map: each test's app has its own.
        DownloadService::class.java.getDeclaredField("downloadManagerHelpers")
            .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // The device is online: Robolectric's network lacks the VALIDATED capability until told.
        val network = app.getSystemService(ConnectivityManager::class.java)!!
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, online)
        shadowOf(network).networkCallbacks.forEach { it.onCapabilitiesChanged(network.activeNetwork!!, online) }
        (app as NoxelyApp).container.offline.downloadManager.addListener(object : DownloadManager.Listener {
            override fun onDownloadChanged(m: DownloadManager, d: Download, e: Exception?) {
                if (d.state == Download.STATE_FAILED) failures++
            }
        })
    }

    /** Hands the download intents the app started to the service, as Android would; returns their number. */
    fun deliverStarts(): Int {
        var count = 0
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return count
            if (intent.component?.className != NoxelyDownloadService::class.java.name) continue
            count++
            val running = service?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            if (running != null) running.get().onStartCommand(intent, 0, ++startId)
            else {
                service?.destroy()
                service = Robolectric.buildService(NoxelyDownloadService::class.java, intent).create().startCommand(0, ++startId)
            }
        }
    }
}
