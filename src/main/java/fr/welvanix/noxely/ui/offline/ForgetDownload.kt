/*
 * Deletes an entry's recording data through RecordingSink, then has the library forget its id; if
 * the delete throws, forgetting is skipped.
 */
package fr.welvanix.noxely.ui.offline

import android.content.Context

import fr.welvanix.noxely.AppContainer
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.radio.RecordingSink

internal suspend fun forgetDownload(context: Context, entry: MediaEntry, container: AppContainer) {
    RecordingSink.delete(context, entry)
    container.library.forget(entry.id)
}
