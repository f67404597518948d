package fr.welvanix.noxely.ui.browse

import androidx.compose.runtime.MutableState

import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry

/** Action de lecture d'une piste : lance la liste à partir de cette piste. */
internal class PlayAction(
    private val container: AppContainer,
    private val track: MediaEntry,
    private val tracks: MutableState<List<MediaEntry>>,
) : () -> Unit {
    override fun invoke() {
        // The whole list goes to preview before play, so the library sees the same list the player
        // receives.
        container.library.preview(trackList(tracks))
        // indexOf uses equality on MediaEntry; a track no longer in the list yields -1, passed to
        // play unchanged.
        container.player.play(trackList(tracks), trackList(tracks).indexOf(track))
    }
}
