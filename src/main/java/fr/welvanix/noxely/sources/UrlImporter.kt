/*
 * Checks a user-supplied link, probes it with a HEAD request and turns it into a single
 * MediaEntry. The entry's kind comes from the response MIME type, or otherwise from the path
 * extension. Every failure, including the scheme check, is returned as a failed Result, and the
 * work runs on the IO dispatcher.
 */
package fr.welvanix.noxely.sources

import android.net.Uri
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.model.MediaKind
import fr.welvanix.noxely.model.SourceKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Importe une URL comme média unique.
 *
 * Le type est déduit de l'en-tête `Content-Type` d'une requête HEAD, puis, à
 * défaut, de l'extension du lien. Les playlists HLS sont traitées comme de la
 * vidéo.
 */
class UrlImporter {

    suspend fun import(rawUrl: String): Result<MediaEntry> = withContext(Dispatchers.IO) {
        val url = rawUrl.trim()
        // This check runs before runCatching, so this failure is returned directly and no request
        // is sent.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return@withContext Result.failure(IllegalArgumentException("Le lien doit commencer par http:// ou https://"))
        }
        runCatching {
            val connection = openConnection(url, method = "HEAD")
            val contentType = try {
                // A non-2xx status throws inside runCatching and becomes the returned failure, but
                // the finally block disconnects first.
                if (connection.responseCode !in 200..299) {
                    error("Le serveur a répondu ${connection.responseCode}")
                }
                connection.contentType.orEmpty()
            } finally {
                connection.disconnect()
            }

            val kind = kindOf(contentType, url)
                ?: error("Ce lien ne pointe pas vers un fichier audio ou vidéo")

            // For /music/my_song--final.mp3 the title becomes my song final, because each run of
            // underscores or hyphens collapses to one space.
            val fileName = Uri.parse(url).lastPathSegment
                ?.substringBeforeLast('.')
                ?.replace(Regex("[_-]+"), " ")
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "Média importé"

            MediaEntry(
                id = stableId("url:", url),
                source = SourceKind.URL,
                kind = kind,
                title = fileName,
                subtitle = Uri.parse(url).host ?: "Lien direct",
                uri = url,
                addedAt = System.currentTimeMillis(),
            )
        }
    }

    private fun kindOf(contentType: String, url: String): MediaKind? {
        // Parameters after the semicolon are dropped, so audio/mpeg; charset=x reads as
        // audio/mpeg.
        val mime = contentType.substringBefore(';').trim().lowercase()
        return when {
            mime.startsWith("audio/") -> MediaKind.AUDIO
            mime.startsWith("video/") -> MediaKind.VIDEO
            mime == "application/vnd.apple.mpegurl" || mime == "application/x-mpegurl" -> MediaKind.VIDEO
            else -> when (url.substringBefore('?').substringAfterLast('.', "").lowercase()) {
                "mp3", "m4a", "aac", "ogg", "opus", "wav", "flac" -> MediaKind.AUDIO
                "mp4", "m4v", "mkv", "webm", "mov" -> MediaKind.VIDEO
                else -> null
            }
        }
    }
}
