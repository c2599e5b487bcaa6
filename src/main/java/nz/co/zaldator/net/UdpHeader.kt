/*
 * Reads the UDP header at an IP packet's payload and checks the declared length against the bytes
 * the packet really holds. It then records the ports, where the UDP payload starts and how long it
 * is. When parse returns false, every property keeps its previous value.
 */
package nz.co.zaldator.net

/** The 8-byte UDP header: ports and length. */
internal class UdpHeader {
    var sourcePort = 0
        private set
    var destinationPort = 0
        private set

    /** Index of the UDP header (== [IpPacket.payloadOffset]). */
    var headerOffset = 0
        private set

    /** Index where the UDP payload (e.g. the DNS message) starts. */
    var payloadOffset = 0
        private set

    var payloadLength = 0
        private set

    /** Parse [packet] as UDP. Returns true on success. */
    fun parse(packet: IpPacket): Boolean {
        if (!packet.isUdp) return false
        if (packet.payloadLength < HEADER_LENGTH) return false
        val buf = packet.buffer
        val h = packet.payloadOffset
        val declared = IpPacket.readUShort(buf, h + 4)
        // Trust a sane length field, but never read past what the packet actually holds.
        if (declared < HEADER_LENGTH || declared > packet.payloadLength) return false

        sourcePort = IpPacket.readUShort(buf, h + 0)
        destinationPort = IpPacket.readUShort(buf, h + 2)
        headerOffset = h
        payloadOffset = h + HEADER_LENGTH
        // E.g. a 30-byte IP payload declaring length 20 gives a 12-byte UDP payload at h + 8, and
        // the other 10 bytes are ignored.
        payloadLength = declared - HEADER_LENGTH
        return true
    }

    companion object {
        const val HEADER_LENGTH = 8

        /** Well-known DNS port. */
        const val PORT_DNS = 53
    }
}
