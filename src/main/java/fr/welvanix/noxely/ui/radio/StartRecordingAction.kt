/*
 * Click handler that starts recording a station unless a recording is already running, and reports
 * either outcome through the message callback.
 */
package fr.welvanix.noxely.ui.radio

import android.content.Context

import androidx.compose.runtime.State

import fr.welvanix.noxely.radio.RadioStation
import fr.welvanix.noxely.radio.RecordingService
import fr.welvanix.noxely.radio.RecordingStatus

/**
 * Lambda compilé (`StartRecordingAction`) pour [RadioScreen].
 */
internal class StartRecordingAction(
    private val onMessage: (String) -> Unit,
    private val context: Context,
    private val station: RadioStation,
    private val status: State<RecordingStatus>,
) : () -> Unit {
    override fun invoke() {
        // The status is read when the click happens, so this handler refuses to start a second
        // recording while one is active.
        if (status.value.isRecording) {
            onMessage("Un enregistrement est déjà en cours")
        } else {
            RecordingService.start(context, station)
            onMessage("Enregistrement de ${station.name} démarré")
        }
    }
}
