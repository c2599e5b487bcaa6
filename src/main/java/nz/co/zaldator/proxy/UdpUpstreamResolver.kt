package nz.co.zaldator.proxy

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicLong
import nz.co.zaldator.net.UdpHeader

/**
 * Sends a query to UDP DNS resolvers, trying each in order on timeout or error.
 *
 * The server list can be replaced with [updateServers]; [servers] always returns the current
 * list, and [resolve] reads one snapshot of it per query.
 *
 * An upstream that answers moves to the front, so later queries contact it first rather than
 * waiting out [timeoutMillis] on each failing server listed before it.
 *
 * Each socket is passed through [protect] before use; if it returns false the server is skipped.
 */
class UdpUpstreamResolver(
    servers: List<InetAddress>,
    private val timeoutMillis: Int = DEFAULT_TIMEOUT_MILLIS,
    private val port: Int = UdpHeader.PORT_DNS,
    private val protect: (DatagramSocket) -> Boolean = { true },
) : UpstreamResolver {
    init {
        require(servers.isNotEmpty()) { "at least one upstream server is required" }
    }

    @Volatile
    private var ordered: List<InetAddress> = servers.distinct()

    /** Number of times the leader changed. */
    private val reorders = AtomicLong()

    /** The current server list in resolver order. */
    val servers: List<InetAddress>
        get() = ordered

    /**
     * Replaces the server list; an empty list is ignored. An incoming list containing the
     * current leader keeps that leader first. An incoming list without it takes its order as-is.
     */
    fun updateServers(servers: List<InetAddress>) {
        // Keeps the list non-empty, as the constructor requires.
        if (servers.isEmpty()) return
        var next = servers.distinct()
        val keep = ordered.firstOrNull()
        // For example, current [B, A] and incoming [A, B, C] become [B, A, C].
        if (keep != null && keep in next) next = listOf(keep) + next.filter { it != keep }
        ordered = next
    }

    override fun resolve(query: ByteArray, offset: Int, length: Int, response: ByteArray): Int {
        // Walk the list as it was at the start of the attempt: a concurrent updateServers can
        // replace it, but one attempt must not probe a mix of two lists.
        val attempt = ordered
        // Each failing server can cost up to timeoutMillis; three silent servers at 1500 ms give
        // about 4.5 s before -1.
        for (server in attempt) {
            val received = tryServer(server, query, offset, length, response)
            if (received >= 0) {
                promote(server, attempt)
                return received
            }
        }
        return -1
    }

    /**
     * Moves [server] to the front after a success, unless it was already first in [seen].
     * Not atomic: a concurrent reorder by another thread may be lost.
     */
    private fun promote(server: InetAddress, seen: List<InetAddress>) {
        if (seen.firstOrNull() == server) return
        // Built from the current list rather than the snapshot, so a concurrent update's servers
        // are kept.
        ordered = listOf(server) + ordered.filter { it != server }
        reorders.incrementAndGet()
    }

    /**
     * Sends one query to one server and returns the reply length, or -1 on any failure
     * (timeout, refused, no route, or [protect] refusing the socket).
     */
    private fun tryServer(
        server: InetAddress,
        query: ByteArray,
        offset: Int,
        length: Int,
        response: ByteArray,
    ): Int {
        return try {
            DatagramSocket().use { socket ->
                // Skip this server if the socket could not be protected.
                if (!protect(socket)) return -1
                // Set before sending, so receive cannot block forever; expiry throws and is caught
                // below.
                socket.soTimeout = timeoutMillis
                socket.send(DatagramPacket(query, offset, length, InetSocketAddress(server, port)))
                // A reply longer than the response buffer is truncated to response.size.
                val packet = DatagramPacket(response, response.size)
                socket.receive(packet)
                packet.length
            }
        } catch (_: Exception) {
            // Timeout or failure: the next server gets its turn.
            -1
        }
    }

    /** Times the leader changed. */
    fun reorderCount(): Long = reorders.get()

    override fun close() {
        // Each query opens and closes its own socket, so there is nothing to release.
    }

    companion object {
        /** How long to wait for one server's reply before trying the next. */
        const val DEFAULT_TIMEOUT_MILLIS = 1500
    }
}
