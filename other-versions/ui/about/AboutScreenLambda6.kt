/*
 * Emits one lazy list item that shows the guarantees introduction text from AppInfo in body-medium
 * style, followed by a small gap.
 */
package fr.welvanix.noxely.ui.about

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.aboutScreenLambda6() {
  Text(text = AppInfo.GUARANTEES_INTRO, style = MaterialTheme.typography.bodyMedium)
  // The 4 dp gap keeps the next item close, tighter than the 16 dp spacer items.
  Spacer(modifier = Modifier.size(4.dp))
}
