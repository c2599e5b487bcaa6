package nz.co.zaldator.proxy

import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * A packet channel over a pair of file streams.
 */
class FileDescriptorPacketChannel(
    private val input: FileInputStream,
    private val output: FileOutputStream,
) : PacketChannel {

    private val writeLock = Any()

    override fun read(buffer: ByteArray): Int = input.read(buffer)

    override fun write(buffer: ByteArray, length: Int) {
        // Serialise writes so concurrent writers don't interleave.
        synchronized(writeLock) { output.write(buffer, 0, length) }
    }

    /**
     * Each stream is closed separately, so a failure closing input still closes output.
     */
    override fun close() {
        runCatching { input.close() }
        runCatching { output.close() }
    }
}
