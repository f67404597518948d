/*
 * Fills one list item with an 8 dp spacer followed by UpdateCard, which receives the app container
 * this class was given.
 */
package fr.welvanix.noxely.ui.sources

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.welvanix.noxely.AppContainer

/**
 * Mise à jour de l'application installée.
 */
internal class UpdateCardItem(
    private val container: AppContainer,
) {
    @Composable
    fun LazyItemScope.Slot() {
        Spacer(Modifier.size(8.dp))

        UpdateCard(container = container)
    }
}
