// Stands in for Wikimedia Commons: commons.wikimedia.org /w/api.php (generator=search with filetype:, prop=imageinfo
// with url, size, mime, extmetadata) and upload.wikimedia.org serving the files it names, from stubs/data/wikimedia.json.
package fr.welvanix.noxely.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.security.MessageDigest

object WikimediaStub {
    private fun files() = readJson("wikimedia.json").list("files")

    /** Commons' upload path: /wikipedia/commons/a/ab/Name_with_underscores, a and ab from the name's MD5. */
    private fun uploadPath(file: JsonObject): String {
        val name = file.str("title").removePrefix("File:").replace(' ', '_')
        val md5 = MessageDigest.getInstance("MD5").digest(name.toByteArray()).joinToString("") { "%02x".format(it) }
        return "/wikipedia/commons/${md5[0]}/${md5.take(2)}/$name"
    }

    fun api(ex: HttpExchange) {
        // Other paths and requests without generator=search get a 404 here, whereas MediaWiki's
        // api.php answers them with a JSON body.
        if (ex.requestURI.path != "/w/api.php" || ex.param("generator") != "search") return ex.notFound()
        val words = ex.param("gsrsearch").orEmpty().split(' ').filter { it.isNotBlank() }
        val type = words.firstOrNull { it.startsWith("filetype:") }?.removePrefix("filetype:")
        val props = ex.param("iiprop").orEmpty().split('|')
        // Search words containing ':', other than filetype:, are dropped here, unlike Commons,
        // where keywords such as incategory: filter the results.
        val found = files().filter { f ->
            (type == null || f.str("mime").startsWith("$type/")) && matchesAll(words.filter { ':' !in it }.joinToString(" "), f.str("title"))
        }.take(ex.param("gsrlimit")?.toIntOrNull() ?: 10)
        // Like MediaWiki, no "query" at all when the search finds nothing.
        ex.sendJson(200, buildJsonObject {
            put("batchcomplete", "")
            if (found.isNotEmpty()) put("query", buildJsonObject {
                put("pages", buildJsonObject {
                    found.forEachIndexed { i, f ->
                        val id = 1000 + files().indexOf(f)
                        put("$id", buildJsonObject {
                            put("pageid", id); put("ns", 6); put("title", f.str("title")); put("index", i + 1)
                            put("imageinfo", buildJsonArray {
                                add(buildJsonObject {
                                    if ("url" in props) put("url", "https://upload.wikimedia.org" + uploadPath(f))
                                    // Only size is given here, though Commons also returns width
                                    // and height for iiprop=size.
                                    if ("size" in props) put("size", File(stubData, f.str("src")).length())
                                    if ("mime" in props) put("mime", f.str("mime"))
                                    if ("extmetadata" in props && f.str("license").isNotEmpty()) put("extmetadata", buildJsonObject {
                                        put("LicenseShortName", buildJsonObject { put("value", f.str("license")) })
                                    })
                                })
                            })
                        })
                    }
                })
            })
        })
    }

    fun upload(ex: HttpExchange) {
        val file = files().firstOrNull { uploadPath(it) == ex.requestURI.path }
        if (file == null) ex.notFound() else ex.sendFile(File(stubData, file.str("src")))
    }
}
