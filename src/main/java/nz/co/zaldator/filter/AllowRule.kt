/*
 * Describes a domain allowed by name, with subdomain coverage, origin, optional note and optional
 * expiry. The constructor rejects empty or non-lower-case patterns. fromUserInput turns raw text
 * into a pattern through Domain.fromUserInput and returns null when that yields none.
 */
package nz.co.zaldator.filter

import java.time.Instant
import java.util.Locale

/**
 * A domain allowed by name. The pattern must be non-empty and already lower-cased.
 */
data class AllowRule(
    val pattern: String,
    val includeSubdomains: Boolean = false,
    val source: AllowSource = AllowSource.MANUAL,
    val note: String? = null,
    val createdAt: Instant = Instant.EPOCH,
    val expiresAt: Instant? = null,
) {
    /**
     * A failed require throws IllegalArgumentException during construction. The lower-case check
     * uses Locale.ROOT, so the outcome does not change with the device locale.
     */
    init {
        require(pattern.isNotEmpty()) { "allow rule pattern must not be empty" }
        require(pattern == pattern.lowercase(Locale.ROOT)) {
            "allow rule pattern must be normalised: $pattern"
        }
    }

    /**
     * Active until [expiresAt]; a rule with no expiry never lapses.
     */
    fun isActiveAt(now: Instant): Boolean = expiresAt == null || now.isBefore(expiresAt)

    companion object {
        fun fromUserInput(
            raw: String,
            includeSubdomains: Boolean = false,
            source: AllowSource = AllowSource.MANUAL,
            note: String? = null,
            createdAt: Instant = Instant.EPOCH,
            expiresAt: Instant? = null,
        ): AllowRule? {
            // The "*." prefix is checked on the trimmed raw text, before the text is turned into a
            // pattern, so input such as " *.example.com" still counts as a wildcard.
            val wildcard = raw.trim().startsWith("*.")
            val pattern = Domain.fromUserInput(raw) ?: return null
            // This can only widen subdomain coverage. A wildcard forces includeSubdomains to true,
            // and a caller's true is never cleared.
            return AllowRule(
                pattern, includeSubdomains || wildcard, source, note, createdAt, expiresAt,
            )
        }
    }
}
