/*
 * A no-argument action that hands its one entry to the container's downloads service when invoked.
 */
package fr.welvanix.noxely.ui.offline

import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry

internal class DownloadEntryAction(
    private val container: AppContainer,
    private val entry: MediaEntry,
) : () -> Unit {
    override fun invoke() {
        container.downloads.download(entry)
    }
}
