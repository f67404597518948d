/*
 * A no-argument action that asks the container's downloads service to remove its entry by id.
 */
package fr.welvanix.noxely.ui.offline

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
