// Stands in for feeds.example, a podcast host: /{name}.xml answers the RSS feed of stubs/data/feeds.json's {name}
// (404 for a feed it doesn't hold), whose enclosures point at the media of media.example (MediaStub).
package fr.welvanix.noxely.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.JsonObject
import java.io.File

object FeedStub {
    fun handle(ex: HttpExchange) {
        val feed = readJson("feeds.json")[ex.requestURI.path.removePrefix("/").removeSuffix(".xml")] as? JsonObject
            ?: return ex.notFound()
        val rss = buildString {
            append("""<?xml version="1.0" encoding="UTF-8"?>""")
            append("""<rss xmlns:itunes="http://www.itunes.com/dtds/podcast-1.0.dtd" version="2.0"><channel>""")
            append("<title>${feed.str("title")}</title>")
            feed.list("episodes").forEach { episode ->
                val file = File(stubData, "media/" + episode.str("media"))
                val type = if (file.extension == "mp3") "audio/mpeg" else "audio/" + file.extension
                append("<item><title>${episode.str("title")}</title>")
                append("""<enclosure url="https://media.example/${file.name}" length="${file.length()}" type="$type"/>""")
                append("<itunes:duration>${episode.str("duration")}</itunes:duration></item>")
            }
            append("</channel></rss>")
        }
        ex.send(200, "application/rss+xml; charset=utf-8", rss.toByteArray())
    }
}
