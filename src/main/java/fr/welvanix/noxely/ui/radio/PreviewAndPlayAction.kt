/*
 * Click handler that turns a station into a library entry, previews it, then starts the player on
 * that single entry.
 */
package fr.welvanix.noxely.ui.radio

import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.radio.RadioStation

/**
 * Lambda compilé (`PreviewAndPlayAction`) pour [RadioScreen].
 */
internal class PreviewAndPlayAction(
    private val station: RadioStation,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        val entry = station.asEntry()
        container.library.preview(listOf(entry))
        // Index 0 starts playback at the only entry in the one-item list.
        container.player.play(listOf(entry), 0)
    }
}
