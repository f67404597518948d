/*
 * Keeps a single recording status for the whole process. Observers read it as a StateFlow, while
 * internal calls move it from started, through armed, progress and title updates, to stopped.
 */
package fr.welvanix.noxely.radio

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object Recorder {
    private val _status = MutableStateFlow(RecordingStatus())
    val status: StateFlow<RecordingStatus> = _status.asStateFlow()

    internal fun started(station: RadioStation, waitingFor: String? = null) {
        _status.value = RecordingStatus(station, System.currentTimeMillis(), 0, waitingFor = waitingFor)
    }

    internal fun armed(title: String) {
        // Resetting startedAt here makes elapsed time count from the moment the awaited title
        // arrives, not from started.
        _status.value = _status.value.copy(startedAt = System.currentTimeMillis(), currentTitle = title, waitingFor = null)
    }

    internal fun progress(bytes: Long) {
        _status.value = _status.value.copy(bytes = bytes)
    }

    internal fun title(title: String) {
        _status.value = _status.value.copy(currentTitle = title)
    }

    internal fun stopped() {
        // Swaps in a fresh default status, which drops the station and all progress.
        _status.value = RecordingStatus()
    }
}
