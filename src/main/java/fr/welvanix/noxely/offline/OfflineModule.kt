package fr.welvanix.noxely.offline

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DownloadManager
import java.io.File
import java.util.concurrent.Executors

/**
 * The downloads and their cache. The cache never evicts and lives in noBackupFilesDir, which Android
 * leaves out of cloud backups and device transfers (AppInfo.GUARANTEES).
 */
class OfflineModule(context: Context) {
    private val context = context.applicationContext
    /**
     * PlayerController takes the same pair from shared, so the folder is opened once for both.
     */
    private val shared = shared(this.context)

    val cache: Cache = shared.second

    /**
     * The pool of two threads runs at most two downloads at once.
     */
    val downloadManager = DownloadManager(
        this.context,
        shared.first,
        cache,
        DefaultHttpDataSource.Factory(),
        Executors.newFixedThreadPool(2),
    ).apply {
        // A failure is retried by DownloadTracker alone (5 s, 15 s, 45 s), as AppInfo.GUARANTEES tells.
        minRetryCount = 0
    }

    /**
     * Bytes currently held in the cache folder.
     */
    fun cacheSizeBytes(): Long = cache.cacheSpace

    companion object {
        /**
         * Keyed by folder. Entries are never removed, so each cache lives for the whole process.
         */
        private val caches = HashMap<File, Pair<StandaloneDatabaseProvider, SimpleCache>>()

        /** SimpleCache locks its folder: the downloads and the player share one instance per folder. */
        @Synchronized
        internal fun shared(context: Context): Pair<StandaloneDatabaseProvider, SimpleCache> {
            val dir = File(context.noBackupFilesDir, "media-cache")
            // @Synchronized makes the lookup and the creation one step when callers on different
            // threads race.
            return caches.getOrPut(dir) {
                val database = StandaloneDatabaseProvider(context.applicationContext)
                database to SimpleCache(dir, NoOpCacheEvictor(), database)
            }
        }
    }
}
