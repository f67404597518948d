/*
 * Plays the whole cached list starting at this entry; indexOf picks the first equal entry, or -1
 * if absent.
 */
package fr.welvanix.noxely.ui.offline

import fr.welvanix.noxely.model.MediaEntry

private class PlayEntryAction(
    private val onPlay: (List<MediaEntry>, Int) -> Unit,
    private val cached: List<MediaEntry>,
    private val entry: MediaEntry,
) : () -> Unit {
    override fun invoke() {
        onPlay(
            cached,
            cached.indexOf(entry)
        )
    }
}
