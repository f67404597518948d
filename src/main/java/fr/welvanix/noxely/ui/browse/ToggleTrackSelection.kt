/*
 * Handler that adds or removes one track's id in the selected-id set.
 */
package fr.welvanix.noxely.ui.browse

import androidx.compose.runtime.MutableState

import fr.welvanix.noxely.model.MediaEntry

/** Inverse la sélection d'une piste. */
internal class ToggleTrackSelection(
    private val track: MediaEntry,
    private val selection: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Set minus and plus build a new set, for example {a,b} becomes {a} for b and {a,b,c} for
        // c.
        setSelectedIds(
            selection,
            if (selectedIds(selection).contains(track.id)) selectedIds(selection) - track.id
            else selectedIds(selection) + track.id,
        )
    }
}
