/*
 * Defines the app's four tabs, each pairing a navigation route string with a French display label
 * and a rounded Material icon.
 */
package fr.welvanix.noxely.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.PlaylistPlay
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each route is a plain lowercase string, distinct across all four constants.
 */
enum class Tab(val route: String, val label: String, val icon: ImageVector) {
    LIBRARY("library", "Bibliothèque", Icons.Rounded.LibraryMusic),
    OFFLINE("offline", "Hors ligne", Icons.Rounded.CloudDownload),
    PLAYLISTS("playlists", "Playlists", Icons.Rounded.PlaylistPlay),
    SOURCES("sources", "Sources", Icons.Rounded.Tune),
}
