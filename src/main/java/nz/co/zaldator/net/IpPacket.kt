package nz.co.zaldator.net

/**
 * Parsed view over an IPv4 or IPv6 packet. [parse] mutates the existing
 * instance so it can be reused across packets.
 */
internal class IpPacket {

    var buffer: ByteArray = EMPTY
        private set

    /** 4 for IPv4, 6 for IPv6. */
    var version: Int = 0
        private set

    /** IP protocol number of the upper layer. */
    var protocol: Int = 0
        private set

    var headerOffset: Int = 0
        private set

    /** IP header length in bytes (IHL * 4 for IPv4, always 40 for IPv6). */
    var headerLength: Int = 0
        private set
    var payloadOffset: Int = 0
        private set

    /** Upper-layer bytes, already trimmed to the IP total-length field. */
    var payloadLength: Int = 0
        private set

    var sourceAddressOffset: Int = 0
        private set
    var destinationAddressOffset: Int = 0
        private set

    /** 4 for IPv4, 16 for IPv6. */
    var addressLength: Int = 0
        private set

    val isUdp: Boolean get() = protocol == PROTOCOL_UDP

    /** Parses the packet held in [buffer][0, length). Returns false on any malformed or unsupported input. */
    fun parse(buffer: ByteArray, length: Int): Boolean {
        // [buffer] is replaced before validation. On false, the other fields still describe the
        // previous packet.
        this.buffer = buffer
        if (length < 1) return false
        // The version is the high nibble of the first byte.
        return when ((buffer[0].toInt() and 0xF0) ushr 4) {
            4 -> parseIpv4(length)
            6 -> parseIpv6(length)
            else -> false
        }
    }

    private fun parseIpv4(length: Int): Boolean {
        if (length < IPV4_MIN_HEADER) return false
        val buf = buffer
        val headerLen = (buf[0].toInt() and 0x0F) * 4
        // IHL counts 32-bit words, so an IHL of 5 is 20 bytes.
        if (headerLen < IPV4_MIN_HEADER || headerLen > length) return false
        val totalLength = readUShort(buf, 2)
        // Total length excludes trailing bytes past the IP datagram. [payloadLength] comes from
        // it, not from [length].
        if (totalLength < headerLen || totalLength > length) return false

        // Fragmented packets (MF set or a non-zero fragment offset) are rejected.
        val flagsAndOffset = readUShort(buf, 6)
        // 0x2000 is the MF flag; 0x1FFF is the fragment offset.
        if (flagsAndOffset and 0x2000 != 0 || flagsAndOffset and 0x1FFF != 0) return false

        this.version = 4
        this.protocol = buf[9].toInt() and 0xFF
        this.headerOffset = 0
        this.headerLength = headerLen
        this.payloadOffset = headerLen
        this.payloadLength = totalLength - headerLen
        this.sourceAddressOffset = 12
        this.destinationAddressOffset = 16
        this.addressLength = 4
        return payloadLength >= 0
    }

    private fun parseIpv6(length: Int): Boolean {
        if (length < IPV6_HEADER) return false
        val payloadLen = readUShort(buffer, 4)
        // The payload length field likewise trims any extra bytes beyond the datagram.
        if (IPV6_HEADER + payloadLen > length) return false

        // Extension headers are not followed: only UDP directly after the
        // fixed header is accepted.
        val nextHeader = buffer[6].toInt() and 0xFF
        // Because of this check, an IPv6 packet that parses is always UDP.
        if (nextHeader != PROTOCOL_UDP) return false

        this.version = 6
        this.protocol = nextHeader
        this.headerOffset = 0
        this.headerLength = IPV6_HEADER
        this.payloadOffset = IPV6_HEADER
        this.payloadLength = payloadLen
        // IPv6 source is at bytes 8-23 and destination at 24-39.
        this.sourceAddressOffset = 8
        this.destinationAddressOffset = 24
        this.addressLength = 16
        return true
    }

    /** Copies the source address into the first [addressLength] bytes of [into] at [offset]. */
    fun copySourceAddress(into: ByteArray, offset: Int = 0) {
        buffer.copyInto(into, offset, sourceAddressOffset, sourceAddressOffset + addressLength)
    }

    /** Copies the destination address into the first [addressLength] bytes of [into] at [offset]. */
    fun copyDestinationAddress(into: ByteArray, offset: Int = 0) {
        buffer.copyInto(into, offset, destinationAddressOffset, destinationAddressOffset + addressLength)
    }

    /**
     * Allocating address accessors: each call returns a fresh byte array
     * holding a copy of the address.
     */
    fun sourceAddress(): ByteArray =
        ByteArray(addressLength).also { copySourceAddress(it) }

    fun destinationAddress(): ByteArray =
        ByteArray(addressLength).also { copyDestinationAddress(it) }

    companion object {
        const val PROTOCOL_TCP = 6
        const val PROTOCOL_UDP = 17
        const val IPV4_MIN_HEADER = 20
        const val IPV6_HEADER = 40

        /**
         * Shared zero-length placeholder until the first [parse].
         */
        private val EMPTY = ByteArray(0)

        /**
         * Big-endian; [offset] + 1 must be inside [buffer].
         */
        internal fun readUShort(buffer: ByteArray, offset: Int): Int =
            ((buffer[offset].toInt() and 0xFF) shl 8) or (buffer[offset + 1].toInt() and 0xFF)

        internal fun writeUShort(buffer: ByteArray, offset: Int, value: Int) {
            buffer[offset] = (value ushr 8 and 0xFF).toByte()
            buffer[offset + 1] = (value and 0xFF).toByte()
        }
    }
}
