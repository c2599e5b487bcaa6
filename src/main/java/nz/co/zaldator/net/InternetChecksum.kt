package nz.co.zaldator.net

/**
 * RFC 1071 Internet checksum: the one's-complement sum of big-endian
 * 16-bit words. Pure functions only, no allocation.
 *
 * Accumulation is in a [Long] and folded at the end, so callers may chain
 * several byte ranges (for example a UDP pseudo-header and then the
 * datagram) without intermediate folding. A trailing odd byte is padded
 * with a zero low octet, as RFC 1071 specifies.
 */
internal object InternetChecksum {

    /**
     * Adds the 16-bit words of `buffer[offset, offset + length)` to
     * [initial] and returns the running sum.
     */
    fun sum(buffer: ByteArray, offset: Int, length: Int, initial: Long = 0L): Long {
        var sum = initial
        var i = offset
        val end = offset + length
        // Pairs bytes into big-endian words; a final unpaired byte is left for the step below.
        while (i + 1 < end) {
            val word = ((buffer[i].toInt() and 0xFF) shl 8) or (buffer[i + 1].toInt() and 0xFF)
            sum += word
            i += 2
        }
        if (i < end) {
            // A trailing 0xAB adds 0xAB00.
            sum += (buffer[i].toInt() and 0xFF) shl 8
        }
        return sum
    }

    /**
     * Folds a running sum into the 16-bit checksum field value: carries are
     * added back into the low word until none remain, then the result is
     * inverted. A computed 0x0000 is returned as-is (see [foldForUdp]).
     */
    fun fold(sum: Long): Int {
        var s = sum
        // Adding a carry back can itself carry, so this repeats. 0x12345 folds to 0x2346, and the
        // result is 0xDCB9.
        while (s shr 16 != 0L) {
            s = (s and 0xFFFF) + (s shr 16)
        }
        return (s.inv() and 0xFFFF).toInt()
    }

    /**
     * [fold] with RFC 768's rule: a UDP checksum that computes to zero is
     * transmitted as 0xFFFF, because the all-zeros value means "no checksum".
     */
    fun foldForUdp(sum: Long): Int {
        val folded = fold(sum)
        // Zero can only come from a sum folding to 0xFFFF; its one's-complement twin, 0xFFFF, is
        // sent instead.
        return if (folded == 0) 0xFFFF else folded
    }
}
