// Stands in for librivox.org: /api/feed/audiobooks/ (title=^, author=, limit; 404 when nothing matches), each
// book's RSS feed /rss/{id} and its enclosures /download/{id}/{n}.{ext}, from stubs/data/librivox.json.
package fr.welvanix.noxely.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File

object LibriVoxStub {
    private fun books() = readJson("librivox.json").list("books")

    fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val parts = path.split('/')
        val book = books().firstOrNull { it.str("id") == parts.getOrNull(2) }
        when {
            path == "/api/feed/audiobooks/" -> search(ex)
            path.startsWith("/rss/") && book != null -> ex.send(200, "application/rss+xml; charset=utf-8", rss(book).toByteArray())
            path.startsWith("/download/") && book != null -> {
                val section = book.list("sections").getOrNull(parts[3].substringBefore('.').toInt() - 1)
                if (section == null) ex.notFound() else ex.sendFile(File(stubData, section.str("src")))
            }
            else -> ex.notFound()
        }
    }

    /** A criterion starting with ^ matches the start of the field; author matches a last name or the full name. */
    private fun search(ex: HttpExchange) {
        val title = ex.param("title")
        val author = ex.param("author")
        // An author matches either a last name or the full first and last name, whereas LibriVox's
        // author search looks at the last name.
        val found = books().filter { book ->
            val names = book.list("authors").flatMap { listOf(it.str("last_name"), "${it.str("first_name")} ${it.str("last_name")}") }
            (title == null || if (title.startsWith("^")) book.str("title").startsWith(title.drop(1), true) else book.str("title").contains(title, true)) &&
                (author == null || names.any { it.equals(author, true) })
        }.take(ex.param("limit")?.toIntOrNull() ?: 50)
        if (found.isEmpty()) return ex.sendJson(404, JsonObject(mapOf("error" to JsonPrimitive("Audiobooks could not be found"))))
        // The answer is always JSON and any format parameter is ignored, whereas LibriVox answers
        // in XML unless format=json is asked for.
        ex.sendJson(200, JsonObject(mapOf("books" to JsonArray(found.map { book ->
            JsonObject(book.filterKeys { it != "sections" } + ("url_rss" to JsonPrimitive("https://librivox.org/rss/${book.str("id")}")))
        }))))
    }

    private fun rss(book: JsonObject): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8"?>""")
        append("""<rss xmlns:itunes="http://www.itunes.com/dtds/podcast-1.0.dtd" version="2.0"><channel>""")
        append("<title>${xml(book.str("title"))}</title>")
        book.list("sections").forEachIndexed { i, section ->
            val file = File(stubData, section.str("src"))
            append("<item><title>${xml(section.str("title"))}</title>")
            append("""<enclosure url="https://librivox.org/download/${book.str("id")}/${i + 1}.${file.extension}" length="${file.length()}" type="audio/mpeg"/>""")
            append("<itunes:duration>${section.str("duration")}</itunes:duration></item>")
        }
        append("</channel></rss>")
    }

    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
