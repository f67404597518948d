/*
 * Looks up what a station is currently playing through the container's radio service, using its
 * stream URL, and returns the title paired with the station id.
 */
package fr.welvanix.noxely.ui.radio

import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.radio.RadioStation

/**
 * Lambda compilé (`FoundStationLookup`) pour [RadioScreen].
 */
internal class FoundStationLookup(
    private val station: RadioStation,
    private val container: AppContainer,
) {
    suspend operator fun invoke(): Pair<String, String?> {
        val id = station.id
        val title = container.radio.nowPlaying(station.streamUrl)
        return id to title
    }
}
