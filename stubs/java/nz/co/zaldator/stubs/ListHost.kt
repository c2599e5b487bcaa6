// Stand-in for the block-list host (the https URLs in lists/ListCatalog), which can't be had here:
// an HTTP/1.1 server on 127.0.0.1 serving a copy of stubs/lists/*.txt by file name, with ETag and
// Last-Modified, 304 on a matching If-None-Match / If-Modified-Since, 404 for a list it lacks.
// HttpsRedirect (below) routes the catalogue's https host to it; the URLs in the code don't change.
package nz.co.zaldator.stubs

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import nz.co.zaldator.lists.ListCatalog

class ListHost private constructor(val dir: File) : Closeable {
    /** One request as the host saw it, with the status it answered. */
    data class Seen(val name: String, val ifNoneMatch: String?, val ifModifiedSince: String?, val status: Int)

    val seen: MutableList<Seen> = Collections.synchronizedList(mutableListOf())
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val hosts = ListCatalog.ALL.map { URI(it.url).host }.toSet()
    @Volatile private var gate = CountDownLatch(0)

    /** The next 200 for this file name breaks off halfway through its body. */
    @Volatile var interruptNext: String? = null

    init {
        hosts.forEach { HttpsRedirect.route(it, server.localPort) }
        thread(isDaemon = true) {
            while (true) {
                val socket = try { server.accept() } catch (_: IOException) { break }
                thread(isDaemon = true) { socket.use { runCatching { answer(it) } } }
            }
        }
    }

    /** Answers wait until [release] (at most 20 s). */
    fun hold() { gate = CountDownLatch(1) }
    fun release() = gate.countDown()

    /** The served file of that name (write, change or delete it to change what the host serves). */
    fun file(name: String) = File(dir, name)

    private fun answer(socket: Socket) {
        val input = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val name = input.readLine()?.split(' ')?.getOrNull(1)?.substringAfterLast('/') ?: return
        val headers = generateSequence { input.readLine()?.takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        gate.await(20, TimeUnit.SECONDS)
        val out = socket.getOutputStream()
        val file = file(name)
        val inm = headers["if-none-match"]
        val ims = headers["if-modified-since"]
        if (!file.isFile) {
            seen += Seen(name, inm, ims, 404)
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        val body = file.readBytes()
        val etag = "\"%08x\"".format(body.contentHashCode())
        val modified = Instant.ofEpochSecond(file.lastModified() / 1000)
        val notModified = if (inm != null) inm.split(',').any { it.trim() == etag || it.trim() == "*" }
            else ims != null && runCatching { !ZonedDateTime.parse(ims, RFC_1123_DATE_TIME).toInstant().isBefore(modified) }.getOrDefault(false)
        val head = "ETag: $etag\r\nLast-Modified: ${RFC_1123_DATE_TIME.format(modified.atZone(ZoneOffset.UTC))}\r\nConnection: close\r\n"
        seen += Seen(name, inm, ims, if (notModified) 304 else 200)
        if (notModified) {
            out.write("HTTP/1.1 304 Not Modified\r\n$head\r\n".toByteArray())
            return
        }
        // Chunked, so a body cut short is an error to the client (a short fixed-length body isn't
        // to the JDK's HttpURLConnection, unlike Android's).
        out.write("HTTP/1.1 200 OK\r\n${head}Content-Type: text/plain\r\nTransfer-Encoding: chunked\r\n\r\n".toByteArray())
        if (body.isNotEmpty()) out.write("${Integer.toHexString(body.size)}\r\n".toByteArray())
        if (interruptNext == name) {
            interruptNext = null
            out.write(body, 0, body.size / 2)
            out.flush()
            return
        }
        if (body.isNotEmpty()) out.write(body + "\r\n".toByteArray())
        out.write("0\r\n\r\n".toByteArray())
    }

    override fun close() {
        hosts.forEach { HttpsRedirect.unroute(it) }
        server.close()
        dir.deleteRecursively()
    }

    companion object {
        /** Serves a fresh copy of stubs/lists (relative to the project folder, Surefire's working dir). */
        fun start(source: File = File("stubs/lists")): ListHost {
            val dir = Files.createTempDirectory("list-host").toFile()
            source.copyRecursively(dir)
            return ListHost(dir)
        }
    }
}

/**
 * JVM-level redirect for tests: https://HOST/PATH opens http://127.0.0.1:PORT/PATH for each routed
 * host; any other https URL fails. URL.setURLStreamHandlerFactory can be set once per JVM, so the
 * factory is installed on the first route and the routes live in system properties, shared by every
 * test class and Robolectric sandbox in the JVM.
 */
object HttpsRedirect {
    private const val KEY = "stubs.https."

    fun route(host: String, port: Int) {
        synchronized(System.getProperties()) {
            if (System.getProperty(KEY + "installed") == null) {
                URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Handler() else null }
                System.setProperty(KEY + "installed", "true")
            }
            System.setProperty(KEY + host, port.toString())
        }
    }

    fun unroute(host: String) {
        System.clearProperty(KEY + host)
    }

    private class Handler : URLStreamHandler() {
        override fun getDefaultPort() = 443

        override fun openConnection(url: URL): URLConnection {
            val port = System.getProperty(KEY + url.host)
                ?: throw IOException("https://${url.host} is not routed to a stand-in")
            return URL("http", "127.0.0.1", port.toInt(), url.file).openConnection()
        }
    }
}
