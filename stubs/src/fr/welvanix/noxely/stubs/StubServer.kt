// Stands in for the outside servers the app calls: HTTPS on 127.0.0.1:443 and plain HTTP on 127.0.0.1:80, both in
// front of one com.sun.net.httpserver that hands each request to the stand-in of the host it names (Host header).
// The JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and trusts it through -Djavax.net.ssl.trustStore
// (target/stubs.jks, made by keytool in the build; the same file is this server's keystore). A test can make a
// request answer late (`late`), as a slow server does.
package fr.welvanix.noxely.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {

    /** Stood-in host -> its handler: a new stand-in adds one line here (and its name to stubs/hosts and the pom's stubs.san). */
    private val hosts: Map<String, HttpHandler> = mapOf(
        "archive.org" to HttpHandler(ArchiveStub::handle),
        "librivox.org" to HttpHandler(LibriVoxStub::handle),
        "commons.wikimedia.org" to HttpHandler(WikimediaStub::api),
        "upload.wikimedia.org" to HttpHandler(WikimediaStub::upload),
        "itunes.apple.com" to HttpHandler(ITunesStub::search),
        "is1-ssl.mzstatic.com" to HttpHandler(ITunesStub::artwork),
        "forge.example" to HttpHandler(ForgeStub::handle),
        "media.example" to HttpHandler(MediaStub::handle),
        "feeds.example" to HttpHandler(FeedStub::handle),
        "de1.api.radio-browser.info" to HttpHandler(RadioBrowserStub::search),
        "stream.example" to HttpHandler(RadioBrowserStub::stream),
    )

    /** Set by a test: a request whose URL holds this text waits for the latch before it is handled. */
    @Volatile var late: Pair<String, CountDownLatch>? = null

    /** Starts both listeners once per JVM (Robolectric's sandboxes load this class again: the mark is JVM-wide). */
    fun start(): Unit = synchronized(System.getProperties()) {
        if (System.getProperty(STARTED) != null) return
        val loopback = InetAddress.getLoopbackAddress()
        val threads = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        val dispatch = HttpHandler { exchange ->
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            val handler = hosts[host]
            try {
                late?.let { (text, answer) -> if (text in exchange.requestURI.toString()) answer.await(30, TimeUnit.SECONDS) }
                if (handler == null) exchange.send(421, "text/plain", "no stand-in for $host".toByteArray())
                else handler.handle(exchange)
            } catch (e: Exception) {
                runCatching { exchange.send(500, "text/plain", e.toString().toByteArray()) }
            } finally {
                exchange.close()
            }
        }
        val inner = HttpServer.create(InetSocketAddress(loopback, 0), 50).apply {
            createContext("/", dispatch)
            executor = threads
            start()
        }
        front(sslContext().serverSocketFactory.createServerSocket(443, 50, loopback), inner.address, threads)
        front(ServerSocket(80, 50, loopback), inner.address, threads)
        System.setProperty(STARTED, "true")
    }

    private const val STARTED = "noxely.stubs.started"

    /**
     * The JDK server parses the request line with java.net.URI, which refuses characters real servers take (LibriVox's
     * `title=^...`): each listener percent-encodes them in every request line, then pipes the bytes to the inner server.
     */
    private fun front(listener: ServerSocket, inner: InetSocketAddress, threads: ExecutorService) = threads.execute {
        while (true) {
            val client = listener.accept()
            threads.execute {
                client.use { Socket(inner.address, inner.port).use { backend ->
                    threads.execute { runCatching { backend.getInputStream().transferTo(client.getOutputStream()) }; client.close() }
                    runCatching { pipeRequests(client.getInputStream(), backend.getOutputStream()) }
                } }
            }
        }
    }

    private fun pipeRequests(input: InputStream, output: OutputStream) {
        while (true) {
            val head = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList().ifEmpty { return }
            val first = head[0].split(' ').toMutableList()
            if (first.size == 3) first[1] = first[1].replace(Regex("[^\\w\\-.~:/?#@!$&'()*+,;=%\\[\\]]")) { "%%%02X".format(it.value[0].code) }
            output.write((listOf(first.joinToString(" ")) + head.drop(1)).joinToString("\r\n", postfix = "\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
            val length = head.firstOrNull { it.startsWith("Content-Length:", true) }?.substringAfter(':')?.trim()?.toLong() ?: 0L
            input.copyTo(output, length)
        }
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return null
            if (b == '\n'.code) return line.toString().trimEnd('\r')
            line.append(b.toChar())
        }
    }

    private fun InputStream.copyTo(output: OutputStream, length: Long) {
        var left = length
        val buffer = ByteArray(8192)
        while (left > 0) {
            val n = read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
            if (n < 0) return
            output.write(buffer, 0, n)
            left -= n
        }
    }

    private fun sslContext(): SSLContext {
        val path = System.getProperty("javax.net.ssl.trustStore") ?: error("javax.net.ssl.trustStore is not set (pom argLine)")
        val password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray()
        val store = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()))
        FileInputStream(path).use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }
}

// Helpers shared by the stand-ins.

/** stubs/data (the tests and the start run from the project's root). */
val stubData = File("stubs/data")

private val dataJson = Json { ignoreUnknownKeys = true }

fun readJson(name: String): JsonObject = dataJson.parseToJsonElement(File(stubData, name).readText()).jsonObject

/** The query's parameters, decoded; a repeated name (fl[]) keeps all its values. */
fun HttpExchange.params(): Map<String, List<String>> =
    requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.groupBy(
        { URLDecoder.decode(it.substringBefore('='), "UTF-8") },
        { URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") },
    )

fun HttpExchange.param(name: String): String? = params()[name]?.firstOrNull()

fun HttpExchange.send(code: Int, type: String, body: ByteArray) {
    responseHeaders.set("Content-Type", type)
    if (requestMethod == "HEAD") {
        responseHeaders.set("Content-Length", body.size.toString())
        sendResponseHeaders(code, -1)
        return
    }
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.write(body)
}

fun HttpExchange.sendJson(code: Int, body: JsonElement) = send(code, "application/json; charset=utf-8", body.toString().toByteArray())

fun HttpExchange.notFound() = send(404, "text/plain", "not found".toByteArray())

/** A data file, whole or from the start a "Range: bytes=N-" header asks for. */
fun HttpExchange.sendFile(file: File) {
    if (!file.isFile) return notFound()
    val type = MEDIA_TYPES[file.extension.lowercase()] ?: "application/octet-stream"
    val bytes = file.readBytes()
    // The end of a range is ignored here: "bytes=0-99" sends from byte 0 to the end of the file,
    // where an HTTP server sends bytes 0 to 99 only. A suffix range such as "bytes=-500" gives the
    // whole file.
    val from = Regex("bytes=(\\d+)-").find(requestHeaders.getFirst("Range").orEmpty())?.groupValues?.get(1)?.toInt()
    responseHeaders.set("Accept-Ranges", "bytes")
    // A start at or past the end gives the whole file with 200 here, where an HTTP server answers
    // 416.
    if (from == null || from >= bytes.size) return send(200, type, bytes)
    responseHeaders.set("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
    send(206, type, bytes.copyOfRange(from, bytes.size))
}

private val MEDIA_TYPES = mapOf(
    "mp3" to "audio/mpeg", "wav" to "audio/wav", "ogg" to "audio/ogg", "flac" to "audio/flac", "mid" to "audio/midi",
    "png" to "image/png", "json" to "application/json", "xml" to "application/xml",
)

/** A field's plain text ("" when absent); an array gives its values. */
fun JsonObject.str(key: String): String = values(key).firstOrNull().orEmpty()

fun JsonObject.values(key: String): List<String> = when (val e = this[key]) {
    is JsonArray -> e.mapNotNull { (it as? JsonPrimitive)?.content }
    is JsonPrimitive -> listOf(e.content)
    else -> emptyList()
}

fun JsonObject.list(key: String): List<JsonObject> = (this[key] as? JsonArray).orEmpty().map { it.jsonObject }

/** Every word of the query appears in the text (case-insensitive). */
fun matchesAll(query: String, text: String): Boolean =
    query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.all { it in text.lowercase() }
