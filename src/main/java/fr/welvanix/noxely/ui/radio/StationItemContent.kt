/*
 * Composes one row of the station list. It picks the station by index, then derives the row's
 * now-playing title and its playing and recording flags. It also wires the row's click, record and
 * schedule actions. The list, the current media id and the shared states all come from the screen.
 * Each call builds new action objects bound to that row's station.
 */
package fr.welvanix.noxely.ui.radio

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.radio.RadioStation
import fr.welvanix.noxely.radio.RecordingStatus

/**
 * Lambda compilé (`StationItemContent`) pour [RadioScreen].
 */
internal class StationItemContent(
    private val items: List<RadioStation>,
    private val currentMediaId: String?,
    private val container: AppContainer,
    private val status: State<RecordingStatus>,
    private val onMessage: (String) -> Unit,
    private val context: Context,
    private val nowPlaying: MutableState<Map<String, String?>>,
    private val scheduleFor: MutableState<RadioStation?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val station = items[index]
        // This is null when the map has no entry for the station or when the stored title is null.
        val title = nowPlaying.value[station.id]
        val active = station.asEntry().id == currentMediaId
        // A row counts as recording only when the recording status names a station with the same
        // id.
        val recording = status.value.station?.id == station.id
        StationRow(
            station = station,
            nowPlaying = title,
            playing = active,
            recording = recording,
            onClick = PreviewAndPlayAction(station, container),
            onRecord = StartRecordingAction(onMessage, context, station, status),
            onSchedule = ScheduleStationAction(scheduleFor, station),
        )
    }
}
