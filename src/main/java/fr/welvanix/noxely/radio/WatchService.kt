/*
 * A foreground service that repeats the container's watch scan, waiting INTERVAL_MS between
 * passes, in a coroutine on the IO dispatcher. The first start acquires the wake lock, sets the
 * shared running flag and launches the loop. Later starts only post the foreground notification
 * again. onDestroy cancels the scope, which ends the loop, then releases the lock and clears the
 * flag that isRunning exposes.
 */
package fr.welvanix.noxely.radio

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import fr.welvanix.noxely.NoxelyApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground watch: scans the stations for the pending watches every 3 minutes while on, screen
 * off included (a partial wake lock keeps the CPU up).
 */
class WatchService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(
            NOTIFICATION_ID,
            foregroundNotification(CHANNEL, "Veille radio", "Veille active", "Les stations sont balayées toutes les 3 minutes."),
        )
        // A start while the loop exists creates no second loop and no second wake lock.
        if (loop == null) {
            wakeLock = (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "noxely:watch").apply { acquire() }
            running.value = true
            val scanner = (application as NoxelyApp).container.watchScanner
            loop = scope.launch {
                while (isActive) {
                    // A scan that throws does not end the loop; the error is dropped and the next
                    // pass comes 3 minutes later.
                    runCatching { scanner.scan(this@WatchService) }
                    delay(INTERVAL_MS)
                }
            }
        }
        // START_STICKY lets the system recreate the service after its process is killed, calling
        // this method with a null intent, which it never reads.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        wakeLock?.release()
        running.value = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "watch"
        private const val NOTIFICATION_ID = 42
        private const val INTERVAL_MS = 3 * 60_000L

        /**
         * Kept in the companion, so it outlives service instances and can be read without a
         * reference to the service.
         */
        private val running = MutableStateFlow(false)

        fun isRunning(): StateFlow<Boolean> = running.asStateFlow()

        fun start(context: Context) {
            context.startForegroundService(Intent(context, WatchService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, WatchService::class.java))
        }
    }
}
