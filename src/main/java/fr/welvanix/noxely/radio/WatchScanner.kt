package fr.welvanix.noxely.radio

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.TimeUnit

/**
 * Samples the "now playing" metadata of popular stations in small bursts and matches it
 * against the pending watches by substring. Runs in the background every 15 minutes.
 */
class WatchScanner(
    private val directory: RadioDirectory,
    private val store: WatchStore,
) {
    /**
     * Scan a bounded slice of the directory and start a recording for the first broadcast
     * that matches a watch. [stationLimit] caps how many stations we sample per run.
     */
    suspend fun scan(context: Context, stationLimit: Int = STATION_LIMIT): ScanOutcome {
        val watches = store.pending()
        // With no pending watches, the run returns before touching the network.
        if (watches.isEmpty()) return ScanOutcome(0, 0, null, null)

        // A failed directory lookup yields an empty list, so the run samples nothing rather than
        // throwing.
        val stations = directory.popular()
            .getOrNull()
            ?.take(stationLimit)
            .orEmpty()

        var observed = 0
        var hitText: String? = null
        var hitStation: RadioStation? = null

        // Sample in small parallel bursts.
        outer@ for (chunk in stations.chunked(CONCURRENCY)) {
            // coroutineScope waits for the whole chunk, so each burst lasts as long as its slowest
            // station; with 40 stations and 4 per burst that is 10 sequential bursts.
            val results = coroutineScope {
                chunk.map { station ->
                    async { station to directory.nowPlaying(station.streamUrl) }
                }.awaitAll()
            }

            for ((station, broadcast) in results) {
                if (broadcast == null) continue
                observed++

                val match = watches.firstOrNull { broadcast.contains(it.query, ignoreCase = true) } ?: continue
                // The watch is still marked found even when a recording is already running, so
                // that broadcast is not recorded and the watch stops being pending.
                if (!Recorder.status.value.isRecording) {
                    RecordingService.start(context, station, match.query)
                }
                store.markFound(match.id, station.name, broadcast)
                hitText = broadcast
                hitStation = station
                break@outer // first match wins
            }
        }

        // Every pending watch is marked scanned, matched or not, and even when the directory
        // failed and no station was sampled.
        store.markScanned(watches.map { it.id })

        return ScanOutcome(
            stationsProbed = stations.size,
            titlesRead = observed,
            matched = hitText,
            matchedOn = hitStation?.name,
        )
    }

    companion object {
        private const val WORK_NAME = "noxely-watch-scan"
        private const val STATION_LIMIT = 40
        private const val CONCURRENCY = 4

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<WatchWorker>(
                repeatInterval = 15,
                repeatIntervalTimeUnit = TimeUnit.MINUTES,
            ).setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            ).build()

            // KEEP leaves an already scheduled scan untouched, so calling this on every start does
            // not reset its 15 minute period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
