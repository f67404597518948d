/*
 * Starts the app's single screen: it takes the container from the application object and hands it
 * to the Compose root, in a dark or light scheme that follows the system setting.
 */
package fr.welvanix.noxely

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import fr.welvanix.noxely.ui.NoxelyRoot

/** The launcher activity: the whole UI is [NoxelyRoot], in a light or dark Material 3 theme. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires the application class to be NoxelyApp; any other application object
        // throws ClassCastException here at launch.
        val container = (application as NoxelyApp).container
        setContent {
            MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
                NoxelyRoot(container)
            }
        }
    }
}
