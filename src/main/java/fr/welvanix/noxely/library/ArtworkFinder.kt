/*
 * Looks up cover art for a media entry by sending its cleaned title, plus its artist when useful,
 * to the iTunes Search API. It returns a 600x600 artwork URL, or null.
 */
package fr.welvanix.noxely.library

import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.sources.openConnection

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Finds cover art for entries that carry none, through the iTunes Search
 * API. Best-effort by design : any network or parsing failure yields null.
 */
class ArtworkFinder {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Runs on the IO dispatcher. The cleaned subtitle is appended only when it is non-blank and
     * not already in the raw title. For example, title "Song - Band" with subtitle "Band" queries
     * just "Song - Band".
     */
    suspend fun find(entry: MediaEntry): String? = withContext(Dispatchers.IO) {
        val query = buildString {
            append(cleaned(entry.title))
            val artist = cleaned(entry.subtitle)
            if (artist.isNotBlank() && !entry.title.contains(artist, ignoreCase = true)) {
                append(' ').append(artist)
            }
        }.trim().take(120)
        // After trimming and the 120-character cap, queries under three characters return null
        // without a request.
        if (query.length < 3) return@withContext null
        // Any exception from connecting, reading or parsing becomes null. Only the first result's
        // artworkUrl100 is used, with 100x100 rewritten to 600x600.
        runCatching {
            val url = "https://itunes.apple.com/search" +
                "?term=${URLEncoder.encode(query, "UTF-8")}&entity=song&limit=1"
            val connection = openConnection(url = url, timeoutMs = 15_000)
            val body = try {
                // A non-2xx status returns null, and the finally block still disconnects.
                if (connection.responseCode !in 200..299) return@runCatching null
                connection.inputStream.bufferedReader().readText()
            } finally {
                connection.disconnect()
            }
            ((json.parseToJsonElement(body).jsonObject["results"] as? JsonArray)
                ?.firstOrNull() as? JsonObject)
                ?.get("artworkUrl100")?.jsonPrimitive?.content
                ?.replace("100x100", "600x600")
        }.getOrNull()
    }

    /** Strips the junk that sneaks into scraped titles : site signatures,
     *  track numbers and file extensions. */
    private fun cleaned(text: String): String =
        text.substringBefore(" - Classic Vinyl on ")
            .replace(Regex("""\s+on\s+\S+\.(com|fr|net|org)""", RegexOption.IGNORE_CASE), "")
            .replace(Regex("""^\d{1,3}\s*[-.]\s*"""), "")
            .replace(Regex("""\.(mp3|aac|ogg|m4a|flac)$""", RegexOption.IGNORE_CASE), "")
            .trim()
}
