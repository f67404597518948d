/*
 * Downloads a podcast feed over HTTP(S) and turns it into a PodcastFeed of playable entries.
 * import checks the scheme, reads the whole response body as text on the IO dispatcher, passes it
 * to parse, and wraps any thrown error in a failed Result. parse walks the XML once with a pull
 * parser, records the channel title and artwork, and fills one Draft per item or entry element. At
 * the element's closing tag, a Draft with a non-blank enclosure URL becomes a MediaEntry.
 * Companion helpers convert the duration and date strings.
 */
package fr.welvanix.noxely.sources

import android.util.Xml
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.model.MediaKind
import fr.welvanix.noxely.model.SourceKind
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

class RssImporter {

    /** Télécharge et analyse un flux RSS / Atom de podcast. */
    suspend fun `import`(feedUrl: String): Result<PodcastFeed> = withContext(Dispatchers.IO) {
        val url = feedUrl.trim()
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return@withContext Result.failure(
                IllegalArgumentException("Le lien doit commencer par http:// ou https://"),
            )
        }
        try {
            val connection = openConnection(url)
            val xml = try {
                // A non-2xx code throws here, and the catch below turns it into a failure. The
                // finally block still disconnects in that case.
                if (connection.responseCode !in 200..299) {
                    error("Le serveur a répondu ${connection.responseCode}")
                }
                connection.inputStream.bufferedReader().readText()
            } finally {
                connection.disconnect()
            }
            // parse throws when no episode qualifies, and that error also ends up as
            // Result.failure.
            Result.success(parse(xml))
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    internal fun parse(xml: String): PodcastFeed {
        val parser = Xml.newPullParser().apply {
            // With namespaces off, prefixed tags keep their full name, so the branches below can
            // match the literal "itunes:duration" and "itunes:image".
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            setInput(StringReader(xml))
        }

        var channelTitle = ""
        var channelImage: String? = null
        // This is non-null only between an item/entry start tag and its end tag, and it decides
        // whether a tag belongs to an episode or to the channel.
        var item: Draft? = null
        val episodes = ArrayList<MediaEntry>()

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "item", "entry" -> item = Draft()
                    "enclosure" -> item?.apply {
                        audioUrl = parser.getAttributeValue(null, "url")
                        // The MIME type is kept only to tell video from audio in toEntry. A
                        // missing type becomes an empty string, which means audio.
                        audioType = parser.getAttributeValue(null, "type").orEmpty()
                    }
                    // <url> hors épisode : image de la chaîne, si aucune n'est encore connue.
                    "url" -> if (item == null && channelImage == null) {
                        channelImage = parser.textOrEmpty()
                    }
                    "itunes:duration" -> {
                        item?.let { it.duration = parser.textOrEmpty() }
                    }
                    "itunes:image" -> {
                        val href = parser.getAttributeValue(null, "href")
                        when {
                            item != null -> item?.let { it.image = href }
                            // Outside an episode, only the first channel image is kept. A plain
                            // <url> met earlier also counts.
                            channelImage == null -> channelImage = href
                        }
                    }
                    "pubDate" -> {
                        item?.let { it.pubDate = parser.textOrEmpty() }
                    }
                    "title" -> {
                        val value = parser.textOrEmpty()
                        when {
                            item != null -> item?.let { it.title = value }
                            // Only the first title seen outside any item becomes the channel
                            // title, so later ones are ignored.
                            channelTitle.isEmpty() -> channelTitle = value
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "item" || parser.name == "entry") {
                        // The entry uses the channel title and image known at this point.
                        // Resetting item makes later tags count as channel-level again.
                        item?.toEntry(channelTitle, channelImage)?.let(episodes::add)
                        item = null
                    }
                }
            }
            event = parser.next()
        }

        // On ne garde que les premiers épisodes du flux.
        val importable = episodes
            .take(MAX_EPISODES)
        if (importable.isEmpty()) {
            error("Aucun épisode téléchargeable trouvé dans ce flux")
        }

        return PodcastFeed(
            title = channelTitle.ifEmpty { "Podcast" },
            artworkUri = channelImage,
            episodes = importable,
        )
    }

    private class Draft {
        var title: String = ""
        var audioUrl: String? = null
        var audioType: String = ""
        var duration: String = ""
        var pubDate: String = ""
        var image: String? = null

        fun toEntry(channelTitle: String, channelImage: String?): MediaEntry? {
            // Items with no enclosure URL, or a blank one, produce no entry and are skipped.
            val url = audioUrl?.takeIf { it.isNotBlank() } ?: return null
            return MediaEntry(
                id = stableId("pod:", url),
                source = SourceKind.PODCAST,
                kind = when {
                    audioType.startsWith("video/") -> MediaKind.VIDEO
                    else -> MediaKind.AUDIO
                },
                title = title.ifBlank { "Épisode" },
                subtitle = channelTitle.ifBlank { "Podcast" },
                uri = url,
                artworkUri = image ?: channelImage,
                durationMs = parseDuration(duration),
                addedAt = parseDate(pubDate),
            )
        }
    }

    private companion object {
        /** Plafond d'épisodes importés par flux. */
        const val MAX_EPISODES = 100

        fun XmlPullParser.textOrEmpty(): String =
            try {
                // nextText fails when the element holds child tags, and any such error yields an
                // empty string here.
                nextText().trim()
            } catch (_: Throwable) {
                ""
            }

        /** Accepte les secondes (3600), MM:SS ou HH:MM:SS. */
        fun parseDuration(raw: String): Long {
            if (raw.isBlank()) return 0L
            // Non-numeric segments are dropped before counting. For example, "1:02:03" gives (3600
            // + 120 + 3) * 1000 = 3723000 ms, and "05:30" gives 330000 ms.
            val parts = raw.split(':').mapNotNull { it.trim().toLongOrNull() }
            return when (parts.size) {
                1 -> parts[0] * 1000
                2 -> (parts[0] * 60 + parts[1]) * 1000
                3 -> (parts[0] * 3600 + parts[1] * 60 + parts[2]) * 1000
                else -> 0L
            }
        }

        fun parseDate(raw: String): Long {
            // A blank date, or one that fits neither pattern, takes the current time as the
            // added-at value.
            if (raw.isBlank()) return System.currentTimeMillis()
            return listOf(
                "EEE, dd MMM yyyy HH:mm:ss Z",
                "EEE, dd MMM yyyy HH:mm:ss zzz",
            ).firstNotNullOfOrNull { pattern ->
                runCatching {
                    // Locale.US lets English day and month names parse. A pattern that fails falls
                    // through to the next one.
                    SimpleDateFormat(pattern, Locale.US).parse(raw)?.time
                }.getOrNull()
            } ?: System.currentTimeMillis()
        }
    }
}
