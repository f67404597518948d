package fr.welvanix.noxely.ui.radio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.welvanix.noxely.radio.Watch

// En-tête de la section des alertes en attente.
internal class PendingSectionItem(
    private val pending: List<Watch>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The count is read from the list given at construction, so it matches only that snapshot.
        SectionTitle("En attente (${pending.size})")
    }
}
