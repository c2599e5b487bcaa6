package nz.co.zaldator.proxy

import java.io.Closeable

/**
 * Forwards a raw DNS query to an upstream and copies the upstream's raw reply into a
 * caller-supplied buffer.
 */
interface UpstreamResolver : Closeable {
    /**
     * Forwards the DNS message held in `query[offset..offset + length)` to the upstream and
     * copies the reply into [response].
     *
     * Returns the number of bytes of the upstream reply now in [response], or `-1` when the
     * upstream could not be reached.
     */
    fun resolve(query: ByteArray, offset: Int, length: Int, response: ByteArray): Int
}
