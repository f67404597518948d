/*
 * No-argument action that asks the container's downloads component to download the one entry this
 * action was built with.
 */
package fr.welvanix.noxely.ui.library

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
