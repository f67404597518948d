/*
 * Wraps popBackStack on the given controller in a reusable callback.
 */
package fr.welvanix.noxely.ui

import androidx.navigation.NavHostController

internal fun popBackStackAction(navController: NavHostController): () -> Unit {
    return {
        navController.popBackStack()
    }
}
