/*
 * A Media3 download service built on the container's DownloadManager. The base class runs the
 * manager in the foreground and updates the progress notification built here on the "downloads"
 * channel, named by R.string.downloads_channel, with no description (the 0). The PlatformScheduler
 * can start the service again when the download requirements are met.
 */
package fr.welvanix.noxely.offline

import android.app.Notification
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.PlatformScheduler
import androidx.media3.exoplayer.scheduler.Scheduler
import fr.welvanix.noxely.NoxelyApp
import fr.welvanix.noxely.R

/** Runs the container's downloads in the foreground, with their progress in a notification. */
class NoxelyDownloadService : DownloadService(
    NOTIFICATION_ID,
    DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
    CHANNEL_ID,
    R.string.downloads_channel,
    0,
) {
    /**
     * Requires the application to be NoxelyApp; the manager comes from the container and is not
     * created here.
     */
    override fun getDownloadManager(): DownloadManager =
        (application as NoxelyApp).container.offline.downloadManager

    // Restarts the service when the network comes back after the process was stopped.
    override fun getScheduler(): Scheduler = PlatformScheduler(this, JOB_ID)

    /**
     * The two nulls are the content intent and the message; the helper derives the progress text
     * from downloads and notMetRequirements.
     */
    override fun getForegroundNotification(downloads: MutableList<Download>, notMetRequirements: Int): Notification =
        DownloadNotificationHelper(this, CHANNEL_ID).buildProgressNotification(
            this,
            android.R.drawable.stat_sys_download,
            null,
            null,
            downloads,
            notMetRequirements,
        )

    private companion object {
        const val NOTIFICATION_ID = 1
        // The id under which PlatformScheduler registers its JobScheduler job.
        const val JOB_ID = 1
        const val CHANNEL_ID = "downloads"
    }
}
