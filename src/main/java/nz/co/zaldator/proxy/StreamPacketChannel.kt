/*
 * Wraps an input and output stream as a PacketChannel; reads go straight to the input.
 */
package nz.co.zaldator.proxy

import java.io.InputStream
import java.io.OutputStream

class StreamPacketChannel(
    private val input: InputStream,
    private val output: OutputStream,
) : PacketChannel {
    private val writeLock = Any()

    override fun read(buffer: ByteArray): Int = input.read(buffer)

    override fun write(buffer: ByteArray, length: Int) {
        // The lock stops concurrent writers from interleaving bytes, and flushing sends each
        // message at once.
        synchronized(writeLock) {
            output.write(buffer, 0, length)
            output.flush()
        }
    }

    override fun close() {
        // Each close is caught separately, so a failing input still lets the output close.
        runCatching { input.close() }
        runCatching { output.close() }
    }
}
