/*
 * Runs one pass of the container's watch scanner per WorkManager execution.
 */
package fr.welvanix.noxely.radio

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import fr.welvanix.noxely.NoxelyApp

/** Periodic background scan scheduled by [WatchScanner.schedule]. */
class WatchWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        (applicationContext as NoxelyApp).container.watchScanner.scan(applicationContext)
        // Success is reported whatever the scan found; an exception from scan escapes doWork, and
        // WorkManager counts it as a failure.
        return Result.success()
    }
}
