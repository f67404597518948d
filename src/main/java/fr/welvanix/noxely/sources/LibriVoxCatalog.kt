/*
 * Searches the LibriVox audiobook feed API and turns each book into a CatalogItem whose id is the
 * book's RSS feed URL, which tracks later hands to the RssImporter. search sends one request per
 * criterion in parallel on the IO dispatcher, then merges the results and drops duplicate ids.
 */
package fr.welvanix.noxely.sources

import fr.welvanix.noxely.model.MediaEntry
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class LibriVoxCatalog(
    private val rss: RssImporter
) : Catalog {
    override val id = CatalogId.LIBRIVOX
    override val languages = COMMON_LANGUAGES
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun search(query: String, language: String?): Result<List<CatalogItem>> = withContext(Dispatchers.IO) {
        runCatching {
            // books applies the language filter after download, so 100 results are requested
            // instead of 25.
            val displayLimit = if (language != null) 100 else 25
            val encoded = URLEncoder.encode(query.trim(), "UTF-8")
            val words = query.trim().split(Regex("\\s+")).filter(String::isNotBlank)
            val criteria = buildList {
                add("title=^$encoded")
                add("author=$encoded")
                // For a query like "Victor Hugo", this also searches author=Hugo, using the last
                // word.
                if (words.size > 1) add("author=${URLEncoder.encode(words.last(), "UTF-8")}")
            }
            coroutineScope {
                // awaitAll rethrows the first failed request, so runCatching turns the whole
                // search into a failure.
                criteria.map { criterion -> async { books(criterion, displayLimit, language) } }.awaitAll()
            }.flatten().distinctBy { it.id }
        }
    }

    override suspend fun tracks(item: CatalogItem): Result<List<MediaEntry>> =
        rss.import(item.id).map { it.episodes }

    private fun books(criterion: String, limit: Int, language: String?): List<CatalogItem> {
        val connection = openConnection(
            "https://librivox.org/api/feed/audiobooks/?format=json&limit=$limit&$criterion",
            timeoutMs = 45_000
        )
        val body = try {
            val code = connection.responseCode
            // A 404 means no results rather than an error, and the finally block still
            // disconnects.
            if (code == 404) return emptyList()
            if (code !in 200..299) error("LibriVox a répondu ${connection.responseCode}")
            connection.inputStream.bufferedReader(Charsets.UTF_8).readText()
        } finally {
            connection.disconnect()
        }
        // A missing or non-array "books" field yields an empty list.
        val books = json.parseToJsonElement(body).jsonObject["books"] as? JsonArray ?: return emptyList()
        return books
            .mapNotNull { it as? JsonObject }
            .mapNotNull { book ->
                if (language != null && !book.text("language").equals(language, ignoreCase = true)) return@mapNotNull null
                // This URL becomes the item id, which tracks and distinctBy rely on.
                val rss = book.text("url_rss") ?: return@mapNotNull null
                CatalogItem(
                    id = rss,
                    title = book.text("title") ?: "Livre audio",
                    subtitle = book.authors(),
                    hint = listOfNotNull(book.text("totaltime")).let { parts -> if (parts.isEmpty()) "Livre audio" else "Livre audio · ${parts.joinToString(" · ")}" }
                )
            }
    }

    /**
     * Gives "First Last, First Last", or "LibriVox" when the array is missing or the joined text
     * is blank.
     */
    private fun JsonObject.authors(): String =
        (this["authors"] as? JsonArray)?.mapNotNull { it as? JsonObject }?.joinToString(", ") { author ->
            listOfNotNull(author.text("first_name"), author.text("last_name")).joinToString(" ")
        }?.ifBlank { null } ?: "LibriVox"
}
