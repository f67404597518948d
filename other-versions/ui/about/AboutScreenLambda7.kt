/*
 * Adds a 16 dp square spacer as a standalone lazy list item, with the same body as
 * aboutScreenLambda5.
 */
package fr.welvanix.noxely.ui.about

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.aboutScreenLambda7() {
  Spacer(modifier = Modifier.size(16.dp))
}
