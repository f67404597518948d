// Stands in for the forge of AppInfo.REPOSITORY (forge.example, a Gitea): a repository's latest release,
// /api/v1/repos/{owner}/{repo}/releases/latest, and its assets, /{owner}/{repo}/releases/download/{tag}/{name},
// from stubs/data/forge.json (each repository's releases, newest first) and the files in stubs/data/forge/.
package fr.welvanix.noxely.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File

object ForgeStub {
    fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val data = readJson("forge.json")
        Regex("/api/v1/repos/([^/]+/[^/]+)/releases/latest").matchEntire(path)?.let { m ->
            val repo = m.groupValues[1]
            // The first release listed counts as the latest whatever it is, whereas Gitea's latest
            // release skips drafts and prereleases.
            val latest = data.list(repo).firstOrNull() ?: return ex.notFound()
            val tag = latest.str("tag_name")
            return ex.sendJson(200, buildJsonObject {
                put("tag_name", tag)
                put("name", latest.str("name"))
                put("html_url", "https://forge.example/$repo/releases/tag/$tag")
                put("assets", buildJsonArray {
                    latest.values("assets").forEach { name ->
                        add(buildJsonObject {
                            put("name", name)
                            put("size", File(stubData, "forge/$name").length())
                            put("browser_download_url", "https://forge.example/$repo/releases/download/$tag/$name")
                        })
                    }
                })
            })
        }
        val (repo, tag, name) = Regex("/([^/]+/[^/]+)/releases/download/([^/]+)/([^/]+)").matchEntire(path)?.destructured
            ?: return ex.notFound()
        if (data.list(repo).none { it.str("tag_name") == tag && name in it.values("assets") }) return ex.notFound()
        ex.sendFile(File(stubData, "forge/$name"))
    }
}
