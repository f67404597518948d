/*
 * Shows artwork for a media item as a gradient chosen from the title, with one of three things
 * drawn over it: a video thumbnail from the platform content resolver, an image loaded by Coil, or
 * a media glyph. gradientFor maps the title onto one of six colour pairs. Artwork remembers that
 * gradient per title, and it keeps the loaded thumbnail and a Coil failure flag per URI. Each draw
 * shows the first of thumbnail, Coil image or glyph that applies, always over the gradient.
 */
package fr.welvanix.noxely.ui.components

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Size
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import fr.welvanix.noxely.model.MediaKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val PLACEHOLDER_GRADIENTS = listOf(
    Color(0xFF6B4EFF) to Color(0xFF3FD8C0),
    Color(0xFF8E5BFF) to Color(0xFFE0629B),
    Color(0xFF3A7BFF) to Color(0xFF6B4EFF),
    Color(0xFF11A894) to Color(0xFF3A7BFF),
    Color(0xFFE0629B) to Color(0xFFFF9A62),
    Color(0xFF4E3D8C) to Color(0xFF11A894),
)

/** Gradient picked deterministically from the title. */
private fun gradientFor(seed: String): List<Color> {
    // hashCode can be negative, and Kotlin's % keeps the sign, so adding the size and taking %
    // again keeps idx in 0..5; for example, hash -7 gives (-1 + 6) % 6 = 5.
    val idx = ((seed.hashCode() % PLACEHOLDER_GRADIENTS.size) + PLACEHOLDER_GRADIENTS.size) %
        PLACEHOLDER_GRADIENTS.size
    val pair = PLACEHOLDER_GRADIENTS[idx]
    return listOf(pair.first, pair.second)
}

/**
 * Artwork for a track or collection. When a URI is provided the real frame/cover
 * is shown; otherwise (or on failure) a deterministic gradient with a media glyph is used.
 */
@Composable
fun Artwork(
    uri: String?,
    title: String,
    kind: MediaKind,
    modifier: Modifier = Modifier,
    shape: Shape,
) {
    val context = LocalContext.current
    val gradient = remember(title) { gradientFor(title) }
    // Keyed on uri, so a new URI starts with no thumbnail and no Coil failure instead of carrying
    // over the previous item's state.
    var apiThumb by remember(uri) { mutableStateOf<Bitmap?>(null) }
    var coilFailed by remember(uri) { mutableStateOf(false) }

    // Video content URIs get their thumbnail from ContentResolver (API 29+) instead of Coil.
    val isContentVideo = uri != null && uri.startsWith("content://") && kind == MediaKind.VIDEO
    // Restarts when the URI changes, and the load is cancelled if Artwork leaves composition.
    LaunchedEffect(uri, isContentVideo) {
        // Below Android Q loadThumbnail does not exist, so apiThumb stays null, and because
        // isContentVideo also blocks Coil, such videos show only the glyph over the gradient.
        if (isContentVideo && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            apiThumb = withContext(Dispatchers.IO) {
                // Any exception thrown by loadThumbnail becomes null, which leaves the glyph
                // fallback in place.
                runCatching {
                    // The !! cannot fail here because isContentVideo is only true when uri is
                    // non-null.
                    context.contentResolver.loadThumbnail(Uri.parse(uri!!), Size(320, 320), null)
                }.getOrNull()
            }
        }
    }

    Box(
        modifier = modifier
            .clip(shape)
            .background(Brush.linearGradient(gradient)),
        contentAlignment = Alignment.Center,
    ) {
        // Copies the delegated state into a local so the null check can smart-cast it.
        val bitmap = apiThumb
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else if (uri != null && !isContentVideo && !coilFailed) {
            // onError sets coilFailed, which recomposes into the glyph branch; the flag stays set
            // until uri changes.
            AsyncImage(
                model = uri,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                onError = { coilFailed = true },
            )
        } else {
            // Reached when uri is null, when Coil has failed, or while a content video's thumbnail
            // is loading or has failed.
            Icon(
                imageVector = if (kind == MediaKind.VIDEO) Icons.Rounded.Videocam else Icons.Rounded.MusicNote,
                contentDescription = null,
                tint = Color.White.copy(alpha = 0.85f),
            )
        }
    }
}
