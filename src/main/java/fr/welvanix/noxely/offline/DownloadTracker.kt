package fr.welvanix.noxely.offline

import android.content.Context
import android.net.Uri
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import fr.welvanix.noxely.model.MediaEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tracks downloads through a live [DownloadManager.Listener] and merges them with those recorded
 * in the on-disk index.
 *
 * [states] samples the live byte progress from [DownloadManager.getCurrentDownloads] once per second.
 */
class DownloadTracker(
    private val context: Context,
    private val downloadManager: DownloadManager,
    private val scope: CoroutineScope,
) {
    /** Last indexed downloads + their ids currently waiting on a retry. */
    private val indexed = MutableStateFlow<Map<String, OfflineState>>(emptyMap())
    private val retrying = MutableStateFlow<Set<String>>(emptySet())

    private val ticker: Flow<Unit> = flow {
        // Re-evaluate live progress roughly once per second while the UI observes.
        while (true) {
            emit(Unit)
            delay(1_000L)
        }
    }

    /** Merged offline state for UI rendering: indexed downloads + live progress + retry flags. */
    val states: StateFlow<Map<String, OfflineState>> = combine(
        indexed,
        ticker,
        retrying,
    ) { base, _, retry ->
        val ongoing = downloadManager.currentDownloads.associate { it.request.id to it.toOfflineState() }
        (base + ongoing).mapValues { it.value.copy(isRetrying = it.key in retry) }
    }.stateIn(scope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    private val attempts = mutableMapOf<String, Int>()

    private val listener = object : DownloadManager.Listener {
        override fun onDownloadChanged(
            manager: DownloadManager,
            download: Download,
            finalException: Exception?,
        ) {
            when (download.state) {
                // Completion clears the retry count so a later failure starts again from the first
                // delay.
                Download.STATE_COMPLETED -> attempts.remove(download.request.id)
                Download.STATE_FAILED -> scheduleRetry(download)
            }
            scope.launch { reload() }
        }

        override fun onDownloadRemoved(manager: DownloadManager, download: Download) {
            // A removed download forgets its retry count, so a later failure of the same id starts
            // again from the first delay.
            attempts.remove(download.request.id)
            scope.launch { reload() }
        }
    }

    init {
        downloadManager.addListener(listener)
        // Loads the index once at start so states has data before any download event.
        scope.launch { reload() }
    }

    /**
     * On failure, automatically re-enqueue the request after a growing delay.
     * Gives up after as many attempts as [RETRY_DELAYS_MS] has entries.
     */
    private fun scheduleRetry(download: Download) {
        val id = download.request.id
        val attempt = attempts.getOrDefault(id, 0)
        // Once attempts reaches the number of delays, further failures are left failed; with three
        // delays a request is re-sent at most three times until it completes, is removed or is
        // queued again.
        if (attempt >= RETRY_DELAYS_MS.size) return
        attempts[id] = attempt + 1
        // Marks the id as retrying until the delay ends, so the UI can show a pending retry.
        retrying.value = retrying.value + id
        scope.launch {
            // Uses the pre-increment count as index, so the first failure waits 5s, the second
            // 15s, the third 45s.
            delay(RETRY_DELAYS_MS[attempt])
            retrying.value = retrying.value - id
            DownloadService.sendAddDownload(
                context,
                NoxelyDownloadService::class.java,
                download.request,
                /* foreground= */ false,
            )
        }
    }

    /**
     * Read the current on-disk download index into [indexed]. Also called after each download
     * event. Runs on the IO dispatcher; live progress is merged in by the [states] flow's ticker.
     */
    private suspend fun reload() {
        withContext(Dispatchers.IO) {
            val map = mutableMapOf<String, OfflineState>()
            runCatching {
                // The cursor is closed by use even if iteration throws; runCatching swallows index
                // read failures, so a failed read publishes an empty or partial map rather than
                // keeping the old one.
                downloadManager.downloadIndex.getDownloads().use { cursor ->
                    while (cursor.moveToNext()) {
                        cursor.download.let { map[it.request.id] = it.toOfflineState() }
                    }
                }
            }
            indexed.value = map
        }
    }

    /** Queue [entry] for download through the shared service. */
    fun download(entry: MediaEntry) {
        // Only remote entries are queued; other entries are ignored.
        if (!entry.isRemote) return
        // A manual download resets the retry budget so earlier automatic failures don't shorten
        // it.
        attempts.remove(entry.id)
        val request = DownloadRequest.Builder(entry.id, Uri.parse(entry.uri))
            .setData(entry.title.toByteArray(Charsets.UTF_8)) // title kept as request data
            .build()
        DownloadService.sendAddDownload(
            context,
            NoxelyDownloadService::class.java,
            request,
            /* foreground= */ false,
        )
    }

    fun remove(id: String) {
        DownloadService.sendRemoveDownload(context, NoxelyDownloadService::class.java, id, false)
    }

    fun removeAll() {
        DownloadService.sendRemoveAllDownloads(context, NoxelyDownloadService::class.java, false)
    }

    companion object {
        // Backoff between automatic retries: 5s, 15s, 45s.
        private val RETRY_DELAYS_MS = longArrayOf(5_000L, 15_000L, 45_000L)
    }
}

private fun Download.toOfflineState() = OfflineState(
    id = request.id,
    state = state,
    progress = if (percentDownloaded.isNaN()) 0f else percentDownloaded,
    bytesDownloaded = bytesDownloaded,
)
