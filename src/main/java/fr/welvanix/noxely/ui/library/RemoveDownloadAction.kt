/*
 * No-argument action that removes this entry's download from the container's downloads component,
 * looked up by the entry's id.
 */
package fr.welvanix.noxely.ui.library

import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry

internal class RemoveDownloadAction(
    private val container: AppContainer,
    private val entry: MediaEntry,
) : () -> Unit {
    override fun invoke() {
        container.downloads.remove(entry.id)
    }
}
