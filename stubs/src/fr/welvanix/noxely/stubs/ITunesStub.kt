// Stands in for the iTunes Search API (itunes.apple.com /search: term, limit; artworkUrl100) and its artwork host
// is1-ssl.mzstatic.com (a placeholder image at any size), from stubs/data/itunes.json.
package fr.welvanix.noxely.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File

object ITunesStub {
    private fun songs() = readJson("itunes.json").list("songs")

    fun search(ex: HttpExchange) {
        if (ex.requestURI.path != "/search") return ex.notFound()
        val found = songs().filter { s ->
            matchesAll(ex.param("term").orEmpty(), listOf("trackName", "artistName", "collectionName").joinToString(" ") { s.str(it) })
        }.take(ex.param("limit")?.toIntOrNull() ?: 50)
        ex.sendJson(200, buildJsonObject {
            put("resultCount", found.size)
            put("results", buildJsonArray {
                found.forEach { s ->
                    add(buildJsonObject {
                        put("wrapperType", "track"); put("kind", "song")
                        listOf("trackName", "artistName", "collectionName").forEach { put(it, s.str(it)) }
                        put("artworkUrl100", "https://is1-ssl.mzstatic.com/image/thumb/${s.str("artwork")}/100x100bb.jpg")
                    })
                }
            })
        })
    }

    /** /image/thumb/{artwork}/{W}x{H}bb.jpg for an artwork of the data. */
    fun artwork(ex: HttpExchange) {
        val art = ex.requestURI.path.removePrefix("/image/thumb/").substringBeforeLast('/')
        if (songs().none { it.str("artwork") == art }) ex.notFound() else ex.sendFile(File(stubData, "placeholder.png"))
    }
}
