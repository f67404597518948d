/*
 * Invoking this pops the navigation back stack once, leaving the playlist detail screen.
 */
package fr.welvanix.noxely.ui

import androidx.navigation.NavHostController

internal class PlaylistBackAction(
    private val navController: NavHostController,
) : Function0<Unit> {

    override fun invoke() {
        navController.popBackStack()
    }
}
