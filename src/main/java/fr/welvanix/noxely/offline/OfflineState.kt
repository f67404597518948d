package fr.welvanix.noxely.offline

import androidx.media3.exoplayer.offline.Download

/** One download as the screens show it: [state] is a Download.STATE_* value, [progress] 0..100. */
data class OfflineState(
    val id: String,
    val state: Int,
    val progress: Float,
    val bytesDownloaded: Long,
    val isRetrying: Boolean = false,
) {
    /**
     * Clamped for display, so an unknown progress of -1 shows as 0 and an overshoot as 100.
     */
    val percent: Float get() = progress.coerceIn(0f, 100f)
    val isComplete: Boolean get() = state == Download.STATE_COMPLETED
    val isRunning: Boolean get() = state == Download.STATE_DOWNLOADING
    /**
     * A failed download awaiting its retry counts as active through isRetrying, not through its
     * state.
     */
    val isFailed: Boolean get() = state == Download.STATE_FAILED
    /** Queued, running, restarting or waiting for its automatic retry. */
    val isActive: Boolean
        get() = isRetrying || state == Download.STATE_QUEUED || state == Download.STATE_DOWNLOADING ||
            state == Download.STATE_RESTARTING
}
