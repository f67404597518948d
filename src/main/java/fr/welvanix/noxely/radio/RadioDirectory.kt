/*
 * Fetches lists of radio stations from a JSON search endpoint and reads the current track title
 * from a live stream. popular and search only build a query string and pass it to query. query
 * does the blocking HTTP read on the IO dispatcher, maps each JSON object to a RadioStation and
 * wraps any failure in a Result. nowPlaying works on its own, skipping audio bytes to reach one
 * inline metadata block. The companion's helpers read JSON fields leniently.
 */
package fr.welvanix.noxely.radio

import fr.welvanix.noxely.sources.openConnection

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Annuaire de radios : Radio Browser (radio-browser.info). On ne garde que les flux
 * non HLS (`hls == 0`).
 */
class RadioDirectory {

    private val json = Json { ignoreUnknownKeys = true }

    suspend fun popular(genre: String? = null): Result<List<RadioStation>> {
        val q = buildString {
            append("?limit=60&hidebroken=true&order=clickcount&reverse=true")
            // The genre is URL-encoded so that spaces or ampersands in a tag cannot break the
            // query string. When genre is null, no tag filter is added.
            if (genre != null) append("&tag=${URLEncoder.encode(genre, "UTF-8")}")
        }
        return query(q)
    }

    suspend fun search(name: String): Result<List<RadioStation>> {
        val q = "?limit=60&hidebroken=true&order=clickcount&reverse=true" +
            "&name=${URLEncoder.encode(name.trim(), "UTF-8")}"
        return query(q)
    }

    /**
     * Titre en cours d'un flux radio : lecture des métadonnées inline ICY (`StreamTitle`).
     * On demande les métadonnées au serveur (`Icy-MetaData: 1`), on passe N octets de
     * musique (`icy-metaint`), puis le bloc de métadonnées commence. Best-effort : retourne
     * null si le flux ne les fournit pas ou en cas d'erreur.
     */
    suspend fun nowPlaying(streamUrl: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = openConnection(streamUrl, timeoutMs = 8_000)
            conn.setRequestProperty("Icy-MetaData", "1")
            try {
                // A non-2xx status returns null instead of throwing, so callers just see no title.
                if (conn.responseCode !in 200..299) return@runCatching null
                // A missing or unparsable header reads as 0, which means the server ignored the
                // metadata request, so null is returned.
                val metaInt = conn.getHeaderFieldInt("icy-metaint", 0)
                if (metaInt <= 0) return@runCatching null
                conn.inputStream.use { ins ->
                    val buf = ByteArray(8 * 1024)
                    var remaining = metaInt
                    while (remaining > 0) {
                        // Each read is capped at remaining so the metadata length byte that
                        // follows the audio is never consumed. For example, a metaInt of 16000
                        // reads at most 8192 bytes, then at most 7808.
                        val n = ins.read(buf, 0, minOf(buf.size, remaining))
                        if (n < 0) return@runCatching null
                        remaining -= n
                    }
                    // The length byte counts 16-byte units, so a value of 3 means a 48-byte block.
                    // A value of 0 means the block is empty and carries no title.
                    val blocks = ins.read()
                    if (blocks < 0) return@runCatching null
                    val metaLen = blocks * 16
                    if (metaLen == 0) return@runCatching null
                    val meta = ByteArray(metaLen)
                    var mRead = 0
                    // read may return fewer bytes than asked, so this loops until the whole block
                    // is filled or the stream ends.
                    while (mRead < metaLen) {
                        val n = ins.read(meta, mRead, metaLen - mRead)
                        if (n < 0) return@runCatching null
                        mRead += n
                    }
                    // The lazy group stops at the first "';", and a blank title becomes null.
                    STREAM_TITLE.find(String(meta, Charsets.UTF_8))
                        ?.groupValues?.get(1)?.trim()?.takeIf { it.isNotBlank() }
                }
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }

    private suspend fun query(suffix: String): Result<List<RadioStation>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val conn = openConnection("$BASE$suffix", timeoutMs = 30_000)
                val text = try {
                    // Throwing here makes runCatching return a failed Result carrying the status
                    // code.
                    if (conn.responseCode !in 200..299) {
                        error("L'annuaire a répondu ${conn.responseCode}")
                    }
                    conn.inputStream.bufferedReader().readText()
                } finally {
                    conn.disconnect()
                }
                (json.parseToJsonElement(text) as? JsonArray).orEmpty()
                    .mapNotNull { it as? JsonObject }
                    // On ne garde que les flux marqués non HLS.
                    .filter { it.number("hls") == 0L }
                    .mapNotNull { o ->
                        val url = o.string("url_resolved")?.takeIf { it.startsWith("http") }
                            ?: return@mapNotNull null
                        // Entries without an http(s) URL were skipped just above. The id falls
                        // back to the URL when stationuuid is missing, and duplicate stream URLs
                        // keep only their first station.
                        RadioStation(
                            id = o.string("stationuuid") ?: url,
                            name = o.string("name")?.trim() ?: "Station",
                            streamUrl = url,
                            codec = o.string("codec").orEmpty(),
                            bitrate = o.number("bitrate")?.toInt() ?: 0,
                            country = o.string("country").orEmpty(),
                            tags = o.string("tags").orEmpty(),
                            faviconUrl = o.string("favicon")?.takeIf { it.startsWith("http") },
                        )
                    }
                    .distinctBy { it.streamUrl }
            }
        }

    internal companion object {
        const val BASE = "https://de1.api.radio-browser.info/json/stations/search"
        // Bloc de métadonnées ICY : StreamTitle='Artiste - Titre';
        val STREAM_TITLE = Regex("StreamTitle='(.*?)';")

        fun JsonArray?.orEmpty(): JsonArray = this ?: JsonArray(emptyList())

        /**
         * Besides blank values, this also treats the literal text "null" as absent, which is what
         * content gives for a JSON null.
         */
        fun JsonObject.string(key: String): String? =
            (this[key] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() && it != "null" }

        /**
         * The fraction is cut before parsing, so "128.0" gives 128 and non-numeric text gives
         * null. A missing hls field therefore fails the == 0L filter.
         */
        fun JsonObject.number(key: String): Long? =
            (this[key] as? JsonPrimitive)?.content?.substringBefore('.')?.toLongOrNull()
    }
}
