package fr.welvanix.noxely.ui.library

import androidx.compose.runtime.Composable

/**
 * Content of one lazy-list item, drawn in the item's scope. An item drawn by position overrides
 * the form with the index; the others override the form without it.
 */
interface LazyItemContent<S> {
    /**
     * Both forms default to drawing nothing, so overriding the form the list does not call leaves
     * the item empty.
     */
    @Composable
    operator fun invoke(scope: S) {}

    @Composable
    operator fun invoke(scope: S, index: Int) {}
}
