/*
 * Holds ready-made Compose icon lambdas for the full now-playing screen and the mini player, each
 * drawing a rounded Material icon with a fixed French content description that screen readers
 * announce.
 */
package fr.welvanix.noxely.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Each property is a composable lambda built once with the object, so callers can hand the same
 * instance to an icon slot on every recomposition.
 */
object NowPlayingIcons {
    internal val minimize: @Composable () -> Unit = {
        Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "R\u00e9duire")
    }

    internal val addToPlaylist: @Composable () -> Unit = {
        Icon(Icons.Rounded.PlaylistAdd, contentDescription = "Ajouter \u00e0 une playlist")
    }

    internal val stop: @Composable () -> Unit = {
        Icon(Icons.Rounded.Stop, contentDescription = "Arr\u00eater la lecture")
    }

    internal val previous: @Composable () -> Unit = {
        Icon(Icons.Rounded.SkipPrevious, contentDescription = "Pr\u00e9c\u00e9dent")
    }

    internal val next: @Composable () -> Unit = {
        Icon(Icons.Rounded.SkipNext, contentDescription = "Suivant")
    }

    /**
     * The only icon in this file with an explicit tint; MaterialTheme is read inside the lambda,
     * so the secondary color comes from whichever theme surrounds the call site.
     */
    internal val availableOffline: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.CheckCircle,
            contentDescription = "Disponible hors connexion \u2014 appuyer pour lib\u00e9rer",
            tint = MaterialTheme.colorScheme.secondary
        )
    }

    internal val download: @Composable () -> Unit = {
        Icon(Icons.Rounded.Download, contentDescription = "Mettre de c\u00f4t\u00e9 pour plus tard")
    }
}

/**
 * Repeats the now-playing next icon and label as a separate instance for the mini player.
 */
object MiniPlayerIcons {
    internal val next: @Composable () -> Unit = {
        Icon(Icons.Rounded.SkipNext, contentDescription = "Suivant")
    }
}
