package nz.co.zaldator.net

/**
 * The endpoint identity of an inspected datagram, snapshotted out of the reused
 * [IpPacket]/[UdpHeader] for replies.
 */
internal class UdpEndpoints private constructor(
    val version: Int,
    internal val replySourceAddress: ByteArray,
    internal val replyDestinationAddress: ByteArray,
    val replySourcePort: Int,
    val replyDestinationPort: Int,
) {
    companion object {
        /**
         * Swaps both addresses and ports so a reply goes back to the sender. The address arrays
         * are fresh copies, so later reuse of [packet] does not change them.
         */
        fun capture(packet: IpPacket, udp: UdpHeader): UdpEndpoints =
            UdpEndpoints(
                version = packet.version,
                replySourceAddress = packet.destinationAddress(),
                replyDestinationAddress = packet.sourceAddress(),
                replySourcePort = udp.destinationPort,
                replyDestinationPort = udp.sourcePort,
            )
    }
}
