/*
 * Assembles an IPv4 or IPv6 packet holding a UDP datagram into a caller-supplied buffer, addressed
 * back to whichever endpoint sent the request. Both public overloads only choose addresses and
 * ports and pass them to one private builder. That builder writes the IP header and addresses,
 * then the UDP header and payload, and computes the checksums last, over the finished bytes.
 */
package nz.co.zaldator.net

/** Builds complete reply packets (IP + UDP) addressed back to the device. */
internal object UdpReply {
    /**
     * Build an IP+UDP packet carrying ([payload], [payloadOffset], [payloadLength]) that is
     * addressed back to the original requester. The reply's source/destination are the request's
     * destination/source (addresses and ports swapped). The UDP checksum, and for IPv4 the header
     * checksum, are computed. Returns the packet length, or -1 on failure.
     */
    fun build(request: IpPacket, requestUdp: UdpHeader, payload: ByteArray, payloadOffset: Int, payloadLength: Int, out: ByteArray): Int =
        build(request.version, request.buffer, request.destinationAddressOffset, request.buffer, request.sourceAddressOffset,
            requestUdp.destinationPort, requestUdp.sourcePort, payload, payloadOffset, payloadLength, out)

    /**
     * Build an IP+UDP packet for the reply described by [endpoints] carrying the host's answer in
     * ([payload], [payloadOffset], [payloadLength]). Returns the packet length, or -1 on failure.
     */
    fun build(endpoints: UdpEndpoints, payload: ByteArray, payloadOffset: Int, payloadLength: Int, out: ByteArray): Int =
        build(endpoints.version, endpoints.replySourceAddress, 0, endpoints.replyDestinationAddress, 0,
            endpoints.replySourcePort, endpoints.replyDestinationPort, payload, payloadOffset, payloadLength, out)

    /**
     * Each address is read as addrLen bytes from its offset, so each array must hold 4 bytes
     * (IPv4) or 16 bytes (IPv6) from there. On a -1 return nothing has been written to out.
     */
    private fun build(
        version: Int,
        sourceAddress: ByteArray, sourceOffset: Int,
        destinationAddress: ByteArray, destinationOffset: Int,
        sourcePort: Int, destinationPort: Int,
        payload: ByteArray, payloadOffset: Int, payloadLength: Int,
        out: ByteArray,
    ): Int {
        val ipHeaderLength = when (version) {
            4 -> IpPacket.IPV4_MIN_HEADER
            6 -> IpPacket.IPV6_HEADER
            else -> return -1
        }
        val udpLength = UdpHeader.HEADER_LENGTH + payloadLength
        // E.g. a 40-byte payload gives udpLength 48, so the total is 68 for IPv4 and 88 for IPv6.
        val total = ipHeaderLength + udpLength
        if (out.size < total) return -1
        // Zeroing the packet's bytes clears whatever a previous reply left in a reused buffer. It
        // also leaves the identification, traffic class, flow label and both checksum fields at
        // zero.
        out.fill(0, 0, total)

        val addrLen = if (version == 4) 4 else 16
        val srcAddrOff: Int
        val dstAddrOff: Int

        if (version == 4) {
            out[0] = IPV4_VERSION_IHL.toByte()
            IpPacket.writeUShort(out, 2, total)
            IpPacket.writeUShort(out, 6, IPV4_FLAG_DONT_FRAGMENT)
            out[8] = DEFAULT_HOP_LIMIT.toByte()
            out[9] = PROTOCOL_UDP.toByte()
            srcAddrOff = 12
            dstAddrOff = 16
        } else {
            // 0x60 is version 6 with traffic class and flow label zero. The payload length at
            // bytes 4-5 counts only the UDP datagram, not the 40-byte fixed header.
            out[0] = (6 shl 4).toByte()
            IpPacket.writeUShort(out, 4, udpLength)
            out[6] = PROTOCOL_UDP.toByte()
            out[7] = DEFAULT_HOP_LIMIT.toByte()
            srcAddrOff = 8
            dstAddrOff = 24
        }
        System.arraycopy(sourceAddress, sourceOffset, out, srcAddrOff, addrLen)
        System.arraycopy(destinationAddress, destinationOffset, out, dstAddrOff, addrLen)

        if (version == 4) {
            // This is summed after the addresses are in place, while bytes 10-11 are still zero
            // from the fill. IPv6 has no header checksum.
            IpPacket.writeUShort(out, 10, InternetChecksum.fold(InternetChecksum.sum(out, 0, ipHeaderLength)))
        }

        val udpOff = ipHeaderLength
        IpPacket.writeUShort(out, udpOff, sourcePort)
        IpPacket.writeUShort(out, udpOff + 2, destinationPort)
        IpPacket.writeUShort(out, udpOff + 4, udpLength)
        IpPacket.writeUShort(out, udpOff + 6, 0)
        System.arraycopy(payload, payloadOffset, out, udpOff + UdpHeader.HEADER_LENGTH, payloadLength)

        // The sum starts from the pseudo-header (both addresses, the UDP length and protocol 17).
        // It then covers the UDP header, with its checksum field still zero, plus the payload, and
        // foldForUdp turns it into the value written.
        val partial = InternetChecksum.sum(out, srcAddrOff, addrLen)
        val withDst = InternetChecksum.sum(out, dstAddrOff, addrLen, partial)
        val pseudo = withDst + udpLength + PROTOCOL_UDP
        val transportSum = InternetChecksum.sum(out, udpOff, udpLength, pseudo)
        IpPacket.writeUShort(out, udpOff + 6, InternetChecksum.foldForUdp(transportSum))
        return total
    }

    private const val DEFAULT_HOP_LIMIT = 64

    /** IP protocol number for UDP. */
    private const val PROTOCOL_UDP = 17

    /** IPv4 version nibble + minimal IHL (header length in 32-bit words). IHL == 20/4 == 5. */
    private const val IPV4_VERSION_IHL = 0x45

    /** IPv4 Don't Fragment flag in the fragment-offset field. */
    private const val IPV4_FLAG_DONT_FRAGMENT = 0x4000
}
