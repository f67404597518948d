/*
 * Runs the repository's update check as a daily WorkManager job that needs a connected network.
 * doWork reaches the shared container through the application context and reports success once
 * check() returns, because check() turns its failures into a Failed state instead of throwing.
 */
package fr.welvanix.noxely.update

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import fr.welvanix.noxely.NoxelyApp
import java.util.concurrent.TimeUnit

/** Checks the forge for a new release in the background, once a day. */
class UpdateCheckWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * The cast requires the application class to be NoxelyApp, which is the app the manifest
     * starts in AppStartTest.
     */
    override suspend fun doWork(): Result {
        (applicationContext as NoxelyApp).container.updates.check()
        return Result.success()
    }

    companion object {
        /**
         * This unique name keeps a single periodic job, and AppStartTest looks the job up by this
         * exact string.
         */
        private const val WORK_NAME = "noxely-update-check"

        fun schedule(context: Context) {
            // The period is one day, and WorkManager runs each period only while the CONNECTED
            // network constraint holds.
            val request = PeriodicWorkRequestBuilder<UpdateCheckWorker>(
                repeatInterval = 1,
                repeatIntervalTimeUnit = TimeUnit.DAYS,
            ).setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            ).build()

            // KEEP: scheduling on every start does not reset the period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
