package nz.co.zaldator.filter

/**
 * A 64-bit hash for domain names: FNV-1a over the low byte of each character,
 * finished with a murmur3-style avalanche mixer.
 */
object DomainHash {

    /**
     * The standard FNV-1a 64-bit offset basis and prime, written as signed Longs.
     */
    private const val FNV64_OFFSET_BASIS = -3750763034362895579L
    private const val FNV64_PRIME = 1099511628211L

    fun hash(s: CharSequence): Long = hash(s, 0, s.length)

    /** Hashes `s[start, end)`, so a suffix needs no String.substring. */
    fun hash(s: CharSequence, start: Int, end: Int): Long {
        var h = FNV64_OFFSET_BASIS
        // Hashing a range gives the same value as hashing that substring, so suffix starts from
        // forEachSuffix can be hashed in place.
        for (i in start until end) {
            // FNV-1a works a byte at a time; hostnames are ASCII so the high
            // bits carry nothing worth mixing.
            h = (h xor (s[i].code.toLong() and 0xff)) * FNV64_PRIME
        }
        // Finalize with a murmur3-style avalanche mixer, since FNV-1a alone
        // leaves the low bits weak.
        return fmix64(h)
    }

    private fun fmix64(value: Long): Long {
        var h = value
        h = h xor (h ushr 33)
        h *= -49064778989728563L // 0xff51afd7ed558ccd
        h = h xor (h ushr 33)
        h *= -4265267296055464877L // 0xc4ceb9fe1a85ec53
        h = h xor (h ushr 33)
        return h
    }
}
