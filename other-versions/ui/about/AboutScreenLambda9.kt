/*
 * Renders a fixed message as one lazy list item, in the muted onSurfaceVariant colour at
 * body-medium size.
 */
package fr.welvanix.noxely.ui.about

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.aboutScreenLambda9() {
  Text(
      text = "Journal indisponible.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodyMedium,
  )
}
