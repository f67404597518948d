/*
 * Invoking this pops the navigation back stack once, leaving the watch list screen.
 */
package fr.welvanix.noxely.ui

import androidx.navigation.NavHostController

internal class WatchListBackAction(
    private val navController: NavHostController,
) : Function0<Unit> {

    override fun invoke() {
        navController.popBackStack()
    }
}
