package nz.co.zaldator.proxy

import java.io.Closeable

/** A closeable transport for DNS message payloads. */
interface PacketChannel : Closeable {
    /** Reads into [buffer], returns the number of bytes read or -1 at end of stream. */
    fun read(buffer: ByteArray): Int

    /** Writes the first [length] bytes of [buffer]. */
    fun write(buffer: ByteArray, length: Int)
}
