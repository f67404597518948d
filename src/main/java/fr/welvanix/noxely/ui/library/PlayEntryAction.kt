/*
 * Play action that passes the visible list and this entry's position within it to onPlay.
 */
package fr.welvanix.noxely.ui.library

import fr.welvanix.noxely.model.MediaEntry

internal class PlayEntryAction(
    private val onPlay: (List<MediaEntry>, Int) -> Unit,
    private val visible: List<MediaEntry>,
    private val entry: MediaEntry,
) : () -> Unit {
    override fun invoke() {
        // indexOf returns the first equal entry's position, and -1 when entry is not in visible.
        onPlay(visible, visible.indexOf(entry))
    }
}
