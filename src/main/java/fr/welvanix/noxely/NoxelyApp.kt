/*
 * Builds the single AppContainer when the process starts, then schedules the background update
 * check and watch scanning.
 */
package fr.welvanix.noxely

import android.app.Application

import fr.welvanix.noxely.radio.WatchScanner
import fr.welvanix.noxely.update.UpdateCheckWorker

class NoxelyApp : Application() {

    /** The single composition root for the process. */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned before the schedule calls. The private setter keeps it read-only outside this
        // class.
        container = AppContainer(this)
        UpdateCheckWorker.schedule(this)
        WatchScanner.schedule(this)
    }
}
