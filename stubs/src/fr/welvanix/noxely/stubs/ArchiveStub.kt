// Stands in for archive.org (Internet Archive, also Underground's netlabels and freemusicarchive collections):
// /advancedsearch.php, /metadata/{id}, /download/{id}/{file} and /services/img/{id}, from stubs/data/archive.json.
package fr.welvanix.noxely.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File

object ArchiveStub {
    /** A clause of q: `field:(a OR b)` or `field:value`, maybe after NOT. */
    private val CLAUSE = Regex("""(NOT )?([\w-]+):(?:\(([^)]*)\)|(\S+))""")

    private fun items() = readJson("archive.json").list("items")

    private fun item(id: String) = items().firstOrNull { it.str("identifier") == id }

    private fun size(file: JsonObject) = File(stubData, file.str("src")).length()

    fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val id = path.split('/').getOrNull(2).orEmpty()
        when {
            path == "/advancedsearch.php" -> search(ex)
            path.startsWith("/metadata/") -> ex.sendJson(200, item(id)?.let(::metadata) ?: JsonObject(emptyMap()))
            path.startsWith("/download/") -> {
                val file = item(id)?.list("files")?.firstOrNull { it.str("name") == path.removePrefix("/download/$id/") }
                if (file == null) ex.notFound() else ex.sendFile(File(stubData, file.str("src")))
            }
            // Every known item gets the same placeholder image, unlike archive.org, which serves
            // each item's own thumbnail.
            path.startsWith("/services/img/") && item(id) != null -> ex.sendFile(File(stubData, "placeholder.png"))
            else -> ex.notFound()
        }
    }

    private fun search(ex: HttpExchange) {
        val q = ex.param("q").orEmpty()
        val text = q.substringAfter('(', "").substringBefore(')')
        // A q without a parenthesised text part gets 400 here, whereas archive.org accepts any
        // query.
        if (text.isBlank()) return ex.send(400, "text/plain", "invalid q: $q".toByteArray())
        val clauses = CLAUSE.findAll(q.substringAfter(')')).map { m ->
            Triple(m.groupValues[1].isNotEmpty(), m.groupValues[2], m.groupValues[3].ifEmpty { m.groupValues[4] }.split(" OR "))
        }.toList()
        val found = items().filter { item ->
            matchesAll(text, listOf("title", "creator", "description").joinToString(" ") { item.str(it) }) &&
                clauses.all { (not, field, wanted) -> item.values(field).any { v -> wanted.any { it.equals(v, true) } } != not }
        }
        val fields = ex.params()["fl[]"].orEmpty()
        ex.sendJson(200, buildJsonObject {
            put("response", buildJsonObject {
                put("numFound", found.size)
                // A page parameter is ignored and start is always 0, so only the first rows items
                // can be reached, unlike archive.org, which pages through the results.
                put("start", 0)
                put("docs", buildJsonArray {
                    found.take(ex.param("rows")?.toIntOrNull() ?: 50).forEach { item ->
                        add(JsonObject(fields.mapNotNull { f ->
                            (if (f == "item_size") JsonPrimitive(item.list("files").sumOf(::size)) else item[f])?.let { f to it }
                        }.toMap()))
                    }
                })
            })
        })
    }

    /** archive.org gives the metadata values as strings, and each file's size as a string. */
    private fun metadata(item: JsonObject) = buildJsonObject {
        put("metadata", JsonObject(item.filterKeys { it != "files" }.mapValues { (k, v) ->
            if (v is JsonPrimitive) JsonPrimitive(v.content) else v
        }))
        put("files", buildJsonArray {
            item.list("files").forEach { file ->
                add(buildJsonObject {
                    put("name", file.str("name"))
                    put("size", size(file).toString())
                    file["length"]?.let { put("length", it) }
                    file["title"]?.let { put("title", it) }
                })
            }
        })
    }
}
