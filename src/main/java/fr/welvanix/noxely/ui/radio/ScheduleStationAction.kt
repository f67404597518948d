/*
 * Click handler that writes the station into shared Compose state, so any composable reading that
 * state sees it selected.
 */
package fr.welvanix.noxely.ui.radio

import androidx.compose.runtime.MutableState

import fr.welvanix.noxely.radio.RadioStation

internal class ScheduleStationAction(
    private val scheduleFor: MutableState<RadioStation?>,
    private val station: RadioStation,
) : () -> Unit {
    override fun invoke() {
        scheduleFor.value = station
    }
}
