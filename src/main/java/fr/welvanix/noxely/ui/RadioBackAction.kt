/*
 * Invoking this pops the navigation back stack once, leaving the radio screen.
 */
package fr.welvanix.noxely.ui

import androidx.navigation.NavHostController

internal class RadioBackAction(
    private val navController: NavHostController,
) : Function0<Unit> {

    override fun invoke() {
        navController.popBackStack()
    }
}
