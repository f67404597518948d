/*
 * Queries the Gitea releases API for the latest release of AppInfo.REPOSITORY and turns the answer
 * into an UpdateState. The state is published through a StateFlow that the card reads and that
 * both the card and the daily worker refresh through check(). check() sets Checking, runs
 * fetchLatest on the IO dispatcher, maps any exception to Failed, then publishes and returns the
 * result. compareVersions compares versions numerically.
 */
package fr.welvanix.noxely.update

import android.content.Context
import fr.welvanix.noxely.sources.openConnection
import fr.welvanix.noxely.ui.about.AppInfo
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Compares [currentVersion] with the latest release published on the forge of AppInfo.REPOSITORY. */
class UpdateRepository(context: Context, private val currentVersion: String) {

    /**
     * The state starts as Unknown until the first check, and only check() writes it.
     */
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Unknown)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    suspend fun check(): UpdateState {
        // Checking is published before the network call, so the card disables its button at once.
        _state.value = UpdateState.Checking
        // runCatching catches whatever fetchLatest throws, such as a non-2xx status, malformed
        // JSON or a missing tag_name. When the exception has no message, the text falls back to
        // Vérification impossible.
        val result = runCatching { withContext(Dispatchers.IO) { fetchLatest() } }
            .getOrElse { UpdateState.Failed(it.message ?: "Vérification impossible") }
        _state.value = result
        return result
    }

    private fun fetchLatest(): UpdateState {
        // Gitea's API: https://host/api/v1/repos/{owner}/{repo}/releases/latest
        val repo = URI(AppInfo.REPOSITORY)
        val connection = openConnection("${repo.scheme}://${repo.authority}/api/v1/repos${repo.path}/releases/latest")
        try {
            // error() throws IllegalStateException, and check() turns it into Failed with this
            // message.
            if (connection.responseCode !in 200..299) error("Le dépôt a répondu ${connection.responseCode}")
            val release = Json.parseToJsonElement(connection.inputStream.bufferedReader().readText()).jsonObject
            // A tag such as v1.4.0 becomes 1.4.0, and getValue throws if tag_name is absent.
            val version = release.getValue("tag_name").jsonPrimitive.content.removePrefix("v")
            // An equal or older release gives UpToDate with the installed version, not the remote
            // one.
            if (compareVersions(version, currentVersion) <= 0) return UpdateState.UpToDate(currentVersion)
            // Assets without a download URL map to an empty string, which never ends in .apk, so
            // apk stays null when no asset qualifies.
            val apk = release["assets"]?.jsonArray.orEmpty()
                .map { it.jsonObject["browser_download_url"]?.jsonPrimitive?.content.orEmpty() }
                .firstOrNull { it.endsWith(".apk") }
            return UpdateState.Available(version, apk, release.getValue("html_url").jsonPrimitive.content)
        } finally {
            // disconnect runs on every path, including the early return and any thrown error.
            connection.disconnect()
        }
    }

    /** Numeric comparison, part by part: 1.10.0 is newer than 1.9.2; a missing part counts as 0. */
    private fun compareVersions(a: String, b: String): Int {
        // Each part keeps only its leading digits, so "2-beta" reads 2 and a part with no leading
        // digit reads 0.
        val x = a.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        // Example: 1.10 against 1.9.2 finds 1 equal, then 10 greater than 9, and returns a
        // positive value. 1.2 against 1.2.0 pads the missing third part with 0 and returns 0.
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
