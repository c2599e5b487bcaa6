package nz.co.zaldator.filter

import java.security.MessageDigest
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Verifies a PIN against a set of partner PINs or, without one, a legacy
 * salted hash, with an exponential lockout after repeated failures.
 */
class PinGate(private val state: State, private val clock: () -> Long = System::currentTimeMillis) {

    interface State {
        var saltHex: String?
        var hashHex: String?
        var failedAttempts: Int
        var lockedUntilMillis: Long

        /**
         * Encoded partner PINs, or null when none.
         *
         * Null and "" are deliberately different. Null means no partner PINs
         * were ever written, so the legacy hash is the only thing that can
         * unlock. "" means partner mode with no PINs, so nothing local can
         * unlock.
         */
        var partnerPins: String?
    }

    /** True in partner mode, including an empty ("") partner PIN set. */
    val hasPartnerPins: Boolean get() = state.partnerPins != null

    /** 0 when there are no partner PINs. */
    val partnerCount: Int get() = state.partnerPins?.let { PartnerPin.decode(it).size } ?: 0

    /**
     * Configured means something can actually unlock: a non-blank partner
     * PIN set or, when there is none, a legacy hash. A blank set is NOT
     * configured, since verify() could only ever reject.
     */
    val isConfigured: Boolean
        get() = state.partnerPins?.isNotBlank() ?: (state.hashHex != null)

    fun lockoutRemainingMillis(): Long =
        (state.lockedUntilMillis - clock()).coerceAtLeast(0)

    /**
     * Apply a snapshot from the service. When [locked], a non-empty [pins]
     * set replaces the legacy hash; when open, the gate switches to an empty
     * partner set and the lockout is reset.
     *
     * Returns true when the gate changed.
     */
    fun applyFromService(locked: Boolean, pins: List<PartnerPin>): Boolean {
        if (locked) {
            if (pins.isEmpty()) return false
            val encoded = PartnerPin.encode(pins)
            if (state.partnerPins == encoded && state.hashHex == null) return false
            state.partnerPins = encoded
            state.saltHex = null
            state.hashHex = null
            return true
        }
        // Open. A legacy hash without partner PINs is left alone, as is an
        // already empty partner set.
        if (state.partnerPins == null && state.hashHex != null) return false
        if (state.partnerPins == "") return false
        state.partnerPins = ""
        state.failedAttempts = 0
        state.lockedUntilMillis = 0
        return true
    }

    fun verify(attempt: String): Result {
        if (!isConfigured) return Result.NotConfigured

        val waitingMillis = lockoutRemainingMillis()
        if (waitingMillis > 0) return Result.LockedOut(waitingMillis)

        if (matches(attempt)) {
            state.failedAttempts = 0
            state.lockedUntilMillis = 0
            return Result.Accepted
        }

        val attempts = state.failedAttempts + 1
        state.failedAttempts = attempts
        val backoff = lockoutFor(attempts)
        if (backoff > 0) state.lockedUntilMillis = clock() + backoff
        return Result.Rejected(failedAttempts = attempts, lockoutMillis = backoff)
    }

    private fun matches(attempt: String): Boolean {
        state.partnerPins?.let { encoded ->
            val pins = PartnerPin.decode(encoded)
            if (pins.isEmpty()) return false
            return pins.any { it.matches(attempt) }
        }

        val salt = state.saltHex?.fromHex() ?: return false
        return legacyHash(attempt, salt) == state.hashHex
    }

    fun clear() {
        state.saltHex = null
        state.hashHex = null
        state.partnerPins = null
        state.failedAttempts = 0
        state.lockedUntilMillis = 0
    }

    /**
     * Exponential backoff: no lockout for the first failures, then
     * BASE_LOCKOUT_MILLIS doubled per further failure, capped at
     * MAX_BACKOFF_STEPS doublings.
     */
    private fun lockoutFor(attempts: Int): Long {
        if (attempts < FREE_ATTEMPTS) return 0
        val step = (attempts - FREE_ATTEMPTS).coerceAtMost(MAX_BACKOFF_STEPS)
        return BASE_LOCKOUT_MILLIS shl step
    }

    /** Outcome of [verify]. */
    sealed interface Result {
        data object Accepted : Result
        data object NotConfigured : Result
        data class LockedOut(val remainingMillis: Long) : Result
        data class Rejected(val failedAttempts: Int, val lockoutMillis: Long) : Result
    }

    /** In-memory [State]. */
    class MemoryState : State {
        override var saltHex: String? = null
        override var hashHex: String? = null
        override var partnerPins: String? = null
        override var failedAttempts = 0
        override var lockedUntilMillis = 0L
    }

    /**
     * A self-describing token: the salt and iteration count are stored
     * alongside the hash.
     */
    data class PartnerPin(val saltHex: String, val hashHex: String, val iterations: Int) {
        init {
            require(HEX.matches(saltHex) && saltHex.length % 2 == 0) { "salt must be hex" }
            require(HEX.matches(hashHex) && hashHex.length == 64) { "hash must be 32 bytes of hex" }
            require(iterations in 1..MAX_ITERATIONS) { "iterations out of range: $iterations" }
        }

        fun matches(pin: String): Boolean {
            val spec = PBEKeySpec(pin.toCharArray(), saltHex.fromHex(), iterations, 256)
            return try {
                val derived = SecretKeyFactory.getInstance("")
                    .generateSecret(spec).encoded
                // Constant-time comparison of the derived key with the stored hash.
                MessageDigest.isEqual(derived, hashHex.fromHex())
            } finally {
                spec.clearPassword()
            }
        }

        companion object {
            fun encode(pins: List<PartnerPin>): String =
                pins.joinToString(";") { "${it.iterations}:${it.saltHex}:${it.hashHex}" }

            fun decode(encoded: String): List<PartnerPin> =
                encoded.split(*charArrayOf()).filter { it.isNotBlank() }.mapNotNull { token ->
                    val parts = token.split(*charArrayOf())
                    if (parts.size != 3) return@mapNotNull null
                    runCatching { PartnerPin(parts[1], parts[2], parts[0].toInt()) }.getOrNull()
                }
        }
    }

    companion object {
        const val FREE_ATTEMPTS = 3
        private const val BASE_LOCKOUT_MILLIS = 30_000L

        /** 30s 1m 2m 4m 8m 16m 32m, then it stops growing. */
        private const val MAX_BACKOFF_STEPS = 6

        /** Upper bound for a partner PIN's iteration count. */
        const val MAX_ITERATIONS = 1_000_000

        private const val LEGACY_ITERATIONS = 20_000
        private val HEX = Regex("")

        fun legacyHash(pin: String, salt: ByteArray): String {
            var digest = MessageDigest.getInstance("SHA-256").apply {
                update(salt)
                update(pin.toByteArray(Charsets.UTF_8))
            }.digest()
            repeat(LEGACY_ITERATIONS) {
                digest = MessageDigest.getInstance("SHA-256").apply {
                    update(salt)
                    update(digest)
                }.digest()
            }
            return digest.toHex()
        }

        private fun ByteArray.toHex(): String = joinToString("") { "".format(it) }

        private fun String.fromHex(): ByteArray =
            chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
