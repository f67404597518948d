/*
 * Lazy list item that shows a permission card followed by an 8 dp spacer. The card's action starts
 * a request for the permissions the local media scanner requires, and the launcher receives the
 * granted results.
 */
package fr.welvanix.noxely.ui.library

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.welvanix.noxely.library.LocalMediaScanner

internal class PermissionCardItem(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) : LazyItemContent<LazyItemScope> {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The launch lambda is remembered per launcher, so PermissionCard gets the same instance
        // across recompositions, and the permission array is read anew at each launch.
        PermissionCard(remember(permissionLauncher) { { permissionLauncher.launch(LocalMediaScanner.requiredPermissions()) } })
        Spacer(Modifier.size(8.dp))
    }
}
