/*
 * Pairs the device with a server over HTTP, checks a saved connection and copies the server's new
 * tracks into the local library. pair and probe run their blocking HttpURLConnection calls on the
 * IO dispatcher and turn any error into a failed Result. sync lets only one run happen at a time
 * through a Mutex, then runSync reads the cursor from settings, fetches the item list through
 * request, streams each file into a RecordingSink and adds finished ones to ImportedStore.
 * ServerSettings is the shared state: pair writes the base URL and token, and runSync reads them
 * and writes back the cursor and the last result.
 */
package fr.welvanix.noxely.sync

import android.content.Context
import android.os.Build
import fr.welvanix.noxely.library.ImportedStore
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.model.MediaKind
import fr.welvanix.noxely.model.SourceKind
import fr.welvanix.noxely.radio.RecordingSink
import fr.welvanix.noxely.sources.openConnection
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Talks to the Noxely server and imports its new tracks into the local
 * library.
 */
class SyncClient(
    private val context: Context,
    private val settings: ServerSettings,
    private val imported: ImportedStore,
) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Held for a whole sync; tryLock makes a second call made at the same time return at once
     * instead of waiting.
     */
    private val running = Mutex()

    /**
     * Asks the server for a token while pairing is open on its side, then
     * stores the connection. Errors (no pairing opened, unreachable
     * server) come back as a failure with a readable message.
     */
    suspend fun pair(baseUrl: String): Result<String> = withContext(Dispatchers.IO) {
        // runCatching turns every thrown error, including the error(...) calls below, into a
        // failed Result that carries its message.
        runCatching {
            val base = baseUrl.trim().trimEnd(*charArrayOf())
            val connection = openConnection("$base/api/pair", timeoutMs = 20_000).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            // The device name is sent as the pairing name; trim drops the stray space when
            // MANUFACTURER or MODEL is empty.
            val name = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
            connection.outputStream.use {
                // JsonPrimitive(name) prints as a quoted, escaped JSON string, so quotes in the
                // device name cannot break the body.
                it.write("""{"name":${JsonPrimitive(name)}}""".toByteArray(Charsets.UTF_8))
            }
            val response = try {
                // A 403 means no pairing is open on the server; its "detail" field is used when
                // present. An error body that is not JSON makes the parse throw, and that
                // exception becomes the failure instead.
                if (connection.responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    val detail = connection.errorStream
                        ?.bufferedReader()?.readText()
                        ?.let { json.parseToJsonElement(it).jsonObject.text("detail") }
                        ?: "Aucun appairage en cours sur le serveur"
                    error(detail)
                }
                if (connection.responseCode !in 200..299) {
                    error("Le serveur a répondu ${connection.responseCode}")
                }
                // The body is read only after the status checks above have passed.
                connection.inputStream.bufferedReader(Charsets.UTF_8).readText()
            } finally {
                // Runs even when error() has thrown, so the connection is always released.
                connection.disconnect()
            }
            val body = json.parseToJsonElement(response).jsonObject
            val token = body.text("token") ?: error("Réponse sans jeton")
            // Base URL and token are saved only once a token has arrived; copy keeps the stored
            // cursor.
            settings.update { it.copy(baseUrl = base, token = token) }
            "${body.text("name")} ${body.text("version")}"
        }
    }

    /** Verifies the connection end-to-end: health endpoint, then a real
     *  authenticated request. */
    suspend fun probe(baseUrl: String, token: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val base = baseUrl.trimEnd(*charArrayOf())
            // Health is asked without a token and the library with one; only the second proves the
            // token, and its body is discarded.
            val health = json.parseToJsonElement(request("$base/api/health", null)).jsonObject
            request("$base/api/library?since=0", token)
            "${health["name"]?.jsonPrimitive?.content} ${health["version"]?.jsonPrimitive?.content}"
        }
    }

    /** Downloads every track newer than the stored cursor. */
    suspend fun sync(): SyncResult {
        // A refused lock returns zero counts; the finally below runs only after tryLock succeeded,
        // so unlock never hits a lock this call does not hold.
        if (!running.tryLock()) return SyncResult(0, 0, "Synchronisation déjà en cours")
        try {
            return runSync()
        } finally {
            running.unlock()
        }
    }

    private suspend fun runSync(): SyncResult = withContext(Dispatchers.IO) {
        // One snapshot of the config is used for the whole run, so a pairing made meanwhile does
        // not change this run's URL or token.
        val config = settings.config.value
        if (!config.isConfigured()) return@withContext SyncResult(0, 0, "Serveur non configuré")
        val base = config.baseUrl.trimEnd(*charArrayOf())

        val library = try {
            request("$base/api/library?since=${config.cursor}", config.token)
        } catch (error: Throwable) {
            // Returning here leaves the cursor and last result in settings untouched.
            return@withContext SyncResult(0, 0, error.message ?: "Serveur injoignable")
        }
        val root = json.parseToJsonElement(library).jsonObject
        val items = (root["items"] as? JsonArray).orEmpty()
        // A missing or non-numeric cursor keeps the old one, so the next run asks from the same
        // point.
        val nextCursor = root["cursor"]?.jsonPrimitive?.content?.toLongOrNull() ?: config.cursor

        var imported = 0
        var failed = 0
        for (element in items) {
            val item = element as? JsonObject ?: continue
            val id = item.text("") ?: continue
            val title = item.text("title") ?: "Sans titre"
            val mime = item.text("mime") ?: "audio/mpeg"
            val extension = when {
                "" in mime -> ""
                "" in mime -> ""
                else -> ""
            }
            // The title is cut to 80 characters to build the file name.
            val sink = RecordingSink(context, "${title.take(80)}.$extension", mime)
            // Any failure in the download or in finish yields null instead of stopping the loop.
            val downloaded = runCatching {
                val connection = openConnection("$base/api/media/$id/file", timeoutMs = 120_000).apply {
                    setRequestProperty("X-Noxely-Token", config.token)
                }
                try {
                    if (connection.responseCode !in 200..299) {
                        error("HTTP ${connection.responseCode}")
                    }
                    connection.inputStream.use { input ->
                        sink.open().use { output -> input.copyTo(output) }
                    }
                } finally {
                    connection.disconnect()
                }
                // finish returns the file path and size, destructured below.
                sink.finish(title, item.text("duration_ms")?.toLongOrNull() ?: 0L)
            }.getOrNull()

            if (downloaded == null) {
                // Drops whatever was partly written for this item.
                sink.abort()
                failed++
            } else {
                val (filePath, sizeBytes) = downloaded
                this@SyncClient.imported.add(
                    listOf(
                        MediaEntry(
                            id = "" + id,
                            source = SourceKind.SERVER,
                            kind = if (mime.startsWith("video")) MediaKind.VIDEO else MediaKind.AUDIO,
                            title = title,
                            subtitle = item.text("artist")?.ifBlank { null } ?: "Serveur Noxely",
                            uri = filePath,
                            artworkUri = item.text("artwork_url"),
                            durationMs = item.text("duration_ms")?.toLongOrNull() ?: 0L,
                            addedAt = System.currentTimeMillis(),
                            sizeBytes = sizeBytes,
                        ),
                    ),
                )
                imported++
            }
        }

        // lastSyncAt and lastResult are updated on every run that got past the library request,
        // even one with failures.
        settings.update {
            // Only move the cursor when everything was consumed cleanly,
            // otherwise failures would be skipped forever.
            it.copy(
                cursor = if (failed == 0) nextCursor else it.cursor,
                lastSyncAt = System.currentTimeMillis(),
                lastResult = when {
                    // With 3 received and 1 failed, the message is "3 reçus, 1 en échec" and the
                    // cursor stays put, so the next run fetches those 3 items again too.
                    imported == 0 && failed == 0 -> "À jour"
                    failed == 0 -> "$imported titre(s) reçus"
                    else -> "$imported reçus, $failed en échec"
                },
            )
        }
        SyncResult(imported, failed, settings.config.value.lastResult)
    }

    private fun request(url: String, token: String?): String {
        val connection = openConnection(url, timeoutMs = 30_000).apply {
            if (token != null) setRequestProperty("X-Noxely-Token", token)
        }
        return try {
            // Reading responseCode sends the GET; a 401 is mapped to its own message so a rejected
            // token reads differently from other statuses.
            when (connection.responseCode) {
                in 200..299 -> connection.inputStream.bufferedReader(Charsets.UTF_8).readText()
                401 -> error("Jeton refusé par le serveur")
                else -> error("Le serveur a répondu ${connection.responseCode}")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A JSON null prints as "null", so it, the string "null" and blank values all count as absent;
     * a non-primitive value makes jsonPrimitive throw.
     */
    private fun JsonObject.text(key: String): String? =
        this[key]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() && it != "null" }

    private fun JsonArray?.orEmpty() = this ?: JsonArray(emptyList())
}
