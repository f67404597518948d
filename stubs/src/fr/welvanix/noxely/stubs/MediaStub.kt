// Stands in for media.example, the host of the media that downloads and playback fetch: /{name} answers
// stubs/data/media/{name} (whole or from a Range), and 404 for a file it doesn't hold.
package fr.welvanix.noxely.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File

object MediaStub {
    fun handle(ex: HttpExchange) = ex.sendFile(File(stubData, "media/" + ex.requestURI.path.substringAfterLast('/')))
}
