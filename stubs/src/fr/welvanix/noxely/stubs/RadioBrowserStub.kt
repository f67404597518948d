// Stands in for Radio Browser (de1.api.radio-browser.info /json/stations/search: limit, order, reverse, hidebroken,
// tag, name) and for the stations' streams (stream.example/<station>, and their favicons): the audio of
// stubs/data/media/radio.mp3 sent in paced blocks of `metaint` bytes, each followed, when the client asks with
// Icy-MetaData: 1, by an ICY block StreamTitle='...'; whose title follows the station's schedule from the start of
// the connection. The stream ends with its schedule (or after "ms" for a station without metadata). Data:
// stubs/data/radio.json.
package fr.welvanix.noxely.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.net.URI

object RadioBrowserStub {
    private fun radio() = readJson("radio.json")

    fun search(ex: HttpExchange) {
        if (ex.requestURI.path != "/json/stations/search") return ex.notFound()
        val order = ex.param("order")
        var found = radio().list("stations").filter { s ->
            (ex.param("hidebroken") != "true" || s.str("lastcheckok") == "1") &&
                ex.param("tag").let { t -> t == null || s.str("tags").split(',').any { it.trim().contains(t, true) } } &&
                ex.param("name").let { n -> n == null || s.str("name").contains(n, true) }
        }
        if (order != null) found = found.sortedWith(compareBy<JsonObject>({ it.str(order).toDoubleOrNull() }, { it.str(order).lowercase() }))
        if (ex.param("reverse") == "true") found = found.reversed()
        found = found.take(ex.param("limit")?.toIntOrNull() ?: found.size)
        ex.sendJson(200, JsonArray(found.map { JsonObject(it - "schedule" - "ms") }))
    }

    fun stream(ex: HttpExchange) {
        val path = ex.requestURI.path
        val data = radio()
        if (path.startsWith("/favicon/")) {
            val known = data.list("stations").any { it.str("favicon").endsWith(path) }
            return if (known) ex.sendFile(File(stubData, "placeholder.png")) else ex.notFound()
        }
        val station = data.list("stations").firstOrNull { URI(it.str("url_resolved")).path == path } ?: return ex.notFound()
        val schedule = station.list("schedule")
        val metaInt = data.str("metaint").toInt()
        val blockMs = data.str("blockMs").toLong()
        val totalMs = if (schedule.isEmpty()) station.str("ms").toLong() else schedule.sumOf { it.str("ms").toLong() }
        val icy = schedule.isNotEmpty() && ex.requestHeaders.getFirst("Icy-MetaData") == "1"
        val audio = File(stubData, "media/radio.mp3").readBytes()
        ex.responseHeaders.set("Content-Type", "audio/mpeg")
        if (icy) ex.responseHeaders.set("icy-metaint", metaInt.toString())
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        for (i in 0 until totalMs / blockMs) {
            out.write(ByteArray(metaInt) { audio[((i * metaInt + it) % audio.size).toInt()] })
            // The block after the audio announces the title of the audio that follows it.
            if (icy) out.write(metadata(titleAt(schedule, (i + 1) * blockMs)))
            out.flush()
            Thread.sleep(blockMs)
        }
    }

    private fun titleAt(schedule: List<JsonObject>, atMs: Long): String? {
        var end = 0L
        return schedule.firstOrNull { end += it.str("ms").toLong(); atMs < end }?.str("title")
    }

    /** The length byte (in 16-byte units) and the text padded with zeros; no title gives an empty block. */
    private fun metadata(title: String?): ByteArray {
        if (title == null) return byteArrayOf(0)
        val text = "StreamTitle='$title';".toByteArray()
        val units = (text.size + 15) / 16
        return byteArrayOf(units.toByte()) + text.copyOf(units * 16)
    }
}
