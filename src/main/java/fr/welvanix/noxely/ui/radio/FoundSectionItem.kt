/*
 * Shows a section title carrying the size of the found list; for example, three watches give
 * "Trouvés (3)".
 */
package fr.welvanix.noxely.ui.radio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.welvanix.noxely.radio.Watch

// En-tête de la section des alertes trouvées.
internal class FoundSectionItem(
    private val found: List<Watch>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SectionTitle("Trouvés (${found.size})")
    }
}
