/*
 * Holds three prebuilt composable lambdas, each drawing one rounded Material icon whose tint is
 * read from MaterialTheme.colorScheme when composed, so the colors follow the active theme.
 */
package fr.welvanix.noxely.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Icônes d'état du téléchargement hors connexion affichées par MediaRow. */
object `ComposableSingletons$MediaRowKt` {
    /**
     * Check icon with secondary tint; its description says a tap frees the offline copy.
     */
    internal val lambda_1: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.CheckCircle,
            contentDescription = "Disponible hors connexion — appuyer pour libérer",
            tint = MaterialTheme.colorScheme.secondary,
        )
    }

    /**
     * Error tint marks the failed state; the description invites a retry.
     */
    internal val lambda_2: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.ErrorOutline,
            contentDescription = "Échec — réessayer",
            tint = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * Neutral onSurfaceVariant tint; the description offers to set the item aside for later.
     */
    internal val lambda_3: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Download,
            contentDescription = "Mettre de côté pour plus tard",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
