/*
 * Searches archive.org for audio and video items and turns a chosen item into playable entries.
 * search builds a query from the user text, an optional language and the constructor's
 * collections, then maps each returned doc to a CatalogItem whose hint marks films. tracks reads
 * that hint back to choose file extensions, loads the item's metadata, keeps one file per track
 * name and builds download URLs. Both run on Dispatchers.IO, turn any failure into a Result
 * through runCatching, and read fields through text.
 */
package fr.welvanix.noxely.sources

import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.model.MediaKind
import fr.welvanix.noxely.model.SourceKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.net.URLEncoder

/**
 * Catalogue audio / vidéo via l'API d'archive.org : la recherche peut se limiter à des collections
 * données, et résoudre un item passe par /metadata + /download.
 */
class ArchiveOrgCatalog(
    override val id: CatalogId = CatalogId.ARCHIVE,
    private val collections: List<String> = emptyList(),
) : Catalog {

    override val languages: List<CatalogLanguage> = COMMON_LANGUAGES

    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun search(query: String, language: String?): Result<List<CatalogItem>> = withContext(Dispatchers.IO) {
        runCatching {
            // Filters are added only when present: language "fre" adds " AND language:(fre)",
            // collections ["a", "b"] add " AND collection:(a OR b)", and empty values add nothing.
            val lang = language?.let { " AND language:($it)" }.orEmpty()
            val inCol = collections.takeIf { it.isNotEmpty() }
                ?.joinToString(" OR ", prefix = " AND collection:(", postfix = ")").orEmpty()
            // (texte) ET (audio ou films) ET filtre langue ET collection, hors items en accès restreint
            val q = "($query) AND mediatype:(audio OR movies)$lang$inCol AND NOT access-restricted-item:true"
            // The whole query is form-encoded into q; the fixed parameters ask for five fields and
            // 30 rows from page 1, so later results are never fetched.
            val url = "https://archive.org/advancedsearch.php" +
                "?q=" + URLEncoder.encode(q, "UTF-8") +
                "&fl%5B%5D=identifier&fl%5B%5D=title&fl%5B%5D=creator&fl%5B%5D=mediatype&fl%5B%5D=item_size" +
                "&rows=30&page=1&output=json"
            // A body without response.docs as an array becomes a failed Result, not an empty list.
            val data = json.parseToJsonElement(fetch(url)).jsonObject["response"]
                ?.jsonObject?.get("docs") as? JsonArray
                ?: error("Réponse inattendue d'archive.org")
            data.mapNotNull { doc ->
                val obj = doc as? JsonObject ?: return@mapNotNull null
                // Docs without a non-blank identifier are dropped, since it becomes the item id
                // used by tracks and the artwork URL.
                val identifier = obj.text("identifier") ?: return@mapNotNull null
                CatalogItem(
                    id = identifier,
                    title = obj.text("title") ?: identifier,
                    subtitle = obj.text("creator") ?: "Internet Archive",
                    artworkUri = "https://archive.org/services/img/$identifier",
                    // les films sont marqués « Vidéo », tout le reste « Audio »
                    hint = if (obj.text("mediatype") == "movies") "Vidéo" else "Audio",
                    sizeBytes = obj.text("item_size")?.toLongOrNull(),
                )
            }
        }
    }

    override suspend fun tracks(item: CatalogItem): Result<List<MediaEntry>> = withContext(Dispatchers.IO) {
        runCatching {
            val meta = json.parseToJsonElement(fetch("https://archive.org/metadata/${item.id}")).jsonObject
            // un item en accès restreint n'est pas lisible : on le signale clairement
            if (meta["metadata"]?.jsonObject?.text("access-restricted-item") == "true") {
                error("« ${item.title} » est en accès restreint sur archive.org")
            }
            // The kind comes only from the hint set by search, so any other hint is treated as
            // audio.
            val isVideo = item.hint == "Vidéo"
            val extensions = if (isVideo) VIDEO_EXTENSIONS else AUDIO_EXTENSIONS
            val playable = (meta["files"] as? JsonArray).orEmpty()
                .mapNotNull { it as? JsonObject }
                .filter { file ->
                    val name = file.text("name").orEmpty().lowercase()
                    // Matching is on the lowercased suffix, so "Song.MP3" counts; a file with no
                    // name becomes "" and is filtered out, so the later name!! calls never see
                    // null.
                    extensions.any { name.endsWith(it) }
                }
            if (playable.isEmpty()) error("Aucun fichier ${if (isVideo) "vidéo" else "audio"} lisible dans « ${item.title} »")

            // un item publie souvent la même piste en plusieurs formats (.mp3 / .ogg / .flac) : on ne
            // garde que la version la plus légère, puis on trie par nom de fichier
            playable
                .groupBy { it.text("name")!!.substringBeforeLast('.').lowercase() }
                .values
                .mapNotNull { alternatives -> alternatives.minByOrNull { it.text("size")?.toLongOrNull() ?: Long.MAX_VALUE } }
                .sortedBy { it.text("name") }
                .map { file ->
                    val fileName = file.text("name")!!
                    // Example: track01.mp3 of size 5000000 and track01.flac of size 30000000 share
                    // the key track01 and only the mp3 is kept; a file without size counts as
                    // Long.MAX_VALUE. A length of "183.45" keeps "183" and gives 183000 ms; a
                    // missing or non-numeric length gives 0.
                    MediaEntry(
                        id = stableId("ia:", "${item.id}/$fileName"),
                        source = SourceKind.URL,
                        kind = if (isVideo) MediaKind.VIDEO else MediaKind.AUDIO,
                        title = file.text("title") ?: fileName.substringBeforeLast('.'),
                        subtitle = item.title,
                        uri = "https://archive.org/download/${item.id}/${encodePath(fileName)}",
                        artworkUri = item.artworkUri,
                        durationMs = file.text("length")?.substringBefore('.')?.toLongOrNull()?.times(1000) ?: 0,
                        addedAt = System.currentTimeMillis(),
                        sizeBytes = file.text("size")?.toLongOrNull(),
                    )
                }
        }
    }

    /** Encode un chemin de fichier en conservant les séparateurs de dossier (fichiers en sous-répertoire). */
    private fun encodePath(name: String): String =
        name.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }

    /**
     * Any status outside 200..299 throws, which the callers' runCatching turns into a failure.
     */
    private fun fetch(url: String): String {
        val connection = openConnection(url)
        try {
            if (connection.responseCode !in 200..299) error("archive.org a répondu ${connection.responseCode}")
            return connection.inputStream.bufferedReader().readText()
        } finally {
            // Runs on success and error alike, so the connection is released even when the status
            // check throws.
            connection.disconnect()
        }
    }

    private companion object {
        val AUDIO_EXTENSIONS = listOf(".mp3", ".m4a", ".ogg", ".opus", ".flac", ".wav")
        val VIDEO_EXTENSIONS = listOf(".mp4", ".m4v", ".webm", ".ogv")

        /**
         * A missing files field counts as no files and leads to the no-playable-file error.
         */
        fun JsonArray?.orEmpty(): JsonArray = this ?: JsonArray(emptyList())
    }
}

/** Texte non vide d'un champ, qu'il soit une valeur simple ou le premier élément d'un tableau. */
fun JsonObject.text(key: String): String? {
    // Absent keys, blank values and objects give null; for arrays only the first element is read,
    // so a list of creators yields the first one.
    val element: JsonElement = this[key] ?: return null
    return when (element) {
        is JsonPrimitive -> element.content.takeIf { it.isNotBlank() }
        is JsonArray -> (element.firstOrNull() as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }
        is JsonObject -> null
    }
}
