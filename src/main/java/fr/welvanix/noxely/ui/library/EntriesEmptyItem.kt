/*
 * Lazy list item that shows EmptyState and passes it whether the observed entries list currently
 * holds at least one entry.
 */
package fr.welvanix.noxely.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import fr.welvanix.noxely.model.MediaEntry

internal class EntriesEmptyItem(
    private val entriesState: State<List<MediaEntry>>,
) : LazyItemContent<LazyItemScope> {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Reading the State's value during composition makes this item recompose whenever the
        // entries list changes.
        EmptyState(entriesState.value.isNotEmpty())
    }
}
