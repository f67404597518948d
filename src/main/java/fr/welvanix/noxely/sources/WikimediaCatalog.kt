/*
 * Searches Wikimedia Commons for audio files through the MediaWiki query API and maps each
 * playable result to a CatalogItem whose id is the direct file URL. tracks later turns one such
 * item into a single audio MediaEntry without another request, so the item id must stay that URL.
 * Network, HTTP status and JSON errors all end as a failed Result.
 */
package fr.welvanix.noxely.sources

import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.model.MediaKind
import fr.welvanix.noxely.model.SourceKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.net.URLEncoder

/**
 * Catalogue Wikimedia Commons : fichiers audio sous licence libre, sans clé
 * d'API.
 */
class WikimediaCatalog : Catalog {

    override val id: CatalogId = CatalogId.WIKIMEDIA

    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun search(query: String, language: String?): Result<List<CatalogItem>> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Recherche des fichiers audio ; on ne garde que ceux dont
                // l'extension figure dans PLAYABLE.
                val api = "https://commons.wikimedia.org/w/api.php?action=query&format=json" +
                    "&generator=search&gsrsearch=" +
                    URLEncoder.encode("filetype:audio ${query.trim()}", "UTF-8") +
                    "&gsrnamespace=6&gsrlimit=30&prop=imageinfo&iiprop=url%7Csize%7Cmime%7Cextmetadata"
                val connection = openConnection(api, timeoutMs = 30_000)
                val body = try {
                    if (connection.responseCode !in 200..299) {
                        error("Commons a répondu ${connection.responseCode}")
                    }
                    connection.inputStream.bufferedReader().readText()
                } finally {
                    connection.disconnect()
                }
                // When the response has no query or pages, as when nothing matches, this gives an
                // empty map and so an empty list.
                val pages = json.parseToJsonElement(body).jsonObject["query"]
                    ?.jsonObject?.get("pages")?.jsonObject ?: JsonObject(emptyMap())

                // A page is dropped if it lacks imageinfo or a url, or if its lowercased URL, with
                // the query stripped, does not end with a PLAYABLE extension, so a .mid file is
                // skipped.
                pages.values.mapNotNull { element ->
                    val page = element as? JsonObject ?: return@mapNotNull null
                    val info = page["imageinfo"]?.jsonArray?.firstOrNull()?.jsonObject
                        ?: return@mapNotNull null
                    val url = info.text("url") ?: return@mapNotNull null
                    val isPlayable = PLAYABLE.any { url.substringBefore('?').lowercase().endsWith(it) }
                    if (!isPlayable) return@mapNotNull null

                    val license = info["extmetadata"]?.jsonObject
                        ?.get("LicenseShortName")?.jsonObject?.text("value")
                    // A title such as File:Bach Prelude.ogg becomes Bach Prelude. A size that is
                    // not a whole number leaves sizeBytes null.
                    CatalogItem(
                        id = url,
                        title = page.text("title")?.removePrefix("File:")?.substringBeforeLast('.') ?: "Sans titre",
                        subtitle = "Wikimedia Commons",
                        hint = license ?: "Domaine public / CC",
                        sizeBytes = info.text("size")?.toLongOrNull(),
                    )
                }
            }
        }

    /**
     * This always succeeds with exactly one audio entry built from the item alone, using its URL
     * both as uri and as the input to stableId.
     */
    override suspend fun tracks(item: CatalogItem): Result<List<MediaEntry>> = Result.success(
        listOf(
            MediaEntry(
                id = stableId("wm:", item.id),
                source = SourceKind.URL,
                kind = MediaKind.AUDIO,
                title = item.title,
                subtitle = item.subtitle,
                uri = item.id,
                addedAt = System.currentTimeMillis(),
                sizeBytes = item.sizeBytes,
            )
        )
    )

    private companion object {
        val PLAYABLE = listOf(".ogg", ".oga", ".opus", ".flac", ".wav", ".mp3", ".m4a")
    }
}
