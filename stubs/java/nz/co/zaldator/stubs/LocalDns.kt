// Stand-in for the upstream DNS resolver: a UDP responder on 127.0.0.1 answering A/AAAA queries
// from the names the test gives it (anything else: NXDOMAIN), and the JVM-level redirect that
// lets the app reach it. upstreamServers() drops loopback servers, so the test reports
// SYSTEM_DNS (192.0.2.53, a never-routed TEST-NET address) as the system DNS server, and
// [redirect] sends UDP for SYSTEM_DNS:53 to the responder; every other non-loopback UDP
// destination (the FALLBACK_RESOLVERS among them) is refused, so nothing leaves this machine.
package nz.co.zaldator.stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.DatagramSocketImpl
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketAddress
import java.net.SocketException
import java.net.SocketOptions
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.concurrent.ConcurrentHashMap

class LocalDns : AutoCloseable {
    /** Name -> addresses (4 or 16 bytes each) the responder answers with. */
    val names = ConcurrentHashMap<String, List<InetAddress>>()
    private val channel = DatagramChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    val port: Int = (channel.localAddress as InetSocketAddress).port

    /** Names asked so far, in order. */
    val asked: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        Thread({ runCatching { while (true) answer() } }, "local-dns").apply { isDaemon = true }.start()
    }

    private fun answer() {
        val q = ByteBuffer.allocate(512)
        val from = channel.receive(q)
        val query = q.array().copyOf(q.position())
        // The question: labels from offset 12, then type and class.
        var i = 12
        val labels = mutableListOf<String>()
        while (query[i].toInt() != 0) {
            val n = query[i].toInt()
            labels += String(query, i + 1, n, Charsets.US_ASCII)
            i += n + 1
        }
        val end = i + 5
        val type = ((query[i + 1].toInt() and 0xff) shl 8) or (query[i + 2].toInt() and 0xff)
        val name = labels.joinToString(".").lowercase()
        asked += name
        val width = if (type == 28) 16 else 4
        val known = names[name]
        val records = known.orEmpty().map { it.address }.filter { it.size == width && (type == 1 || type == 28) }
        val out = ByteBuffer.allocate(end + records.size * (12 + width))
        out.put(query, 0, end)
        out.putShort(2, (if (known == null) 0x8183 else 0x8180).toShort())
        out.putShort(6, records.size.toShort())
        out.putShort(8, 0).putShort(10, 0)
        for (r in records) {
            out.putShort(0xC00C.toShort()).putShort(type.toShort()).putShort(1).putInt(60)
                .putShort(width.toShort()).put(r)
        }
        channel.send(out.flip(), from)
    }

    override fun close() = channel.close()

    companion object {
        const val SYSTEM_DNS = "192.0.2.53"
        private const val PORT_PROPERTY = "nz.co.zaldator.stubs.dnsPort"

        /** Sends UDP for SYSTEM_DNS:53 to [dns] from now on (installed once per JVM). */
        fun redirect(dns: LocalDns) {
            System.setProperty(PORT_PROPERTY, dns.port.toString())
            synchronized(System::class.java) {
                if (System.getProperty("$PORT_PROPERTY.installed") == null) {
                    DatagramSocket.setDatagramSocketImplFactory { RedirectingImpl() }
                    System.setProperty("$PORT_PROPERTY.installed", "yes")
                }
            }
        }
    }

    /** A DatagramSocket that sends through an NIO channel, rewriting only the destination. */
    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    private class RedirectingImpl : DatagramSocketImpl() {
        private lateinit var inner: DatagramSocket
        private var timeout = 0

        override fun create() { inner = DatagramChannel.open().socket() }
        override fun bind(lport: Int, laddr: InetAddress) {
            inner.bind(InetSocketAddress(laddr, lport))
            localPort = inner.localPort
        }
        override fun send(p: DatagramPacket) {
            val to = p.socketAddress as InetSocketAddress
            val target = when {
                to.address.isLoopbackAddress -> to
                to.port == 53 && to.address.hostAddress == SYSTEM_DNS ->
                    InetSocketAddress(InetAddress.getLoopbackAddress(), System.getProperty(PORT_PROPERTY)!!.toInt())
                else -> throw SocketException("stand-in: $to is off this machine")
            }
            inner.send(DatagramPacket(p.data, p.offset, p.length, target))
        }
        override fun receive(p: DatagramPacket) {
            inner.soTimeout = timeout
            inner.receive(p)
        }
        override fun close() = inner.close()
        override fun setOption(optID: Int, value: Any?) {
            if (optID == SocketOptions.SO_TIMEOUT) timeout = value as Int
        }
        override fun getOption(optID: Int): Any? = if (optID == SocketOptions.SO_TIMEOUT) timeout else null
        override fun peek(i: InetAddress?): Int = throw SocketException("not supported")
        override fun peekData(p: DatagramPacket?): Int = throw SocketException("not supported")
        override fun setTTL(ttl: Byte) = Unit
        override fun getTTL(): Byte = 64
        override fun setTimeToLive(ttl: Int) = Unit
        override fun getTimeToLive(): Int = 64
        override fun join(inetaddr: InetAddress?) = throw SocketException("not supported")
        override fun leave(inetaddr: InetAddress?) = throw SocketException("not supported")
        override fun joinGroup(mcastaddr: SocketAddress?, netIf: NetworkInterface?) = throw SocketException("not supported")
        override fun leaveGroup(mcastaddr: SocketAddress?, netIf: NetworkInterface?) = throw SocketException("not supported")
    }
}
