/*
 * Stores the given media entry in the shared pending-delete state when invoked, marking it for
 * later handling.
 */
package fr.welvanix.noxely.ui.offline

import androidx.compose.runtime.MutableState

import fr.welvanix.noxely.model.MediaEntry

internal class DeleteRecordingRequest(
    private val entry: MediaEntry,
    private val pendingRecordingDelete: MutableState<MediaEntry?>
) : Function0<Unit> {
    override fun invoke() {
        pendingRecordingDelete.value = entry
    }
}
