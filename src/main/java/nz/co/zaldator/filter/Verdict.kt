package nz.co.zaldator.filter

/**
 * What the engine decided about one query, and why.
 *
 * An Allowed names the rule it matched and a Blocked names the category and
 * the suffix that stopped it.
 */
sealed interface Verdict {
    val isBlocked: Boolean get() = this is Blocked

    /**
     * Whether a caching forwarder may store this one. An Allowed from a rule
     * with an expiry and a Malformed say no.
     */
    val isCacheable: Boolean get() = true

    data class Allowed(
        val rule: AllowRule,
        val matchedSuffix: String,
    ) : Verdict {
        /**
         * A rule with an expiry must not be cached, or the cached answer would outlive the rule.
         */
        override val isCacheable: Boolean get() = rule.expiresAt == null
    }

    data class Blocked(
        val category: String,
        /** The suffix found on a list. */
        val matchedSuffix: String,
    ) : Verdict

    /**
     * NoMatch keeps the default and may be cached.
     */
    data object NoMatch : Verdict

    /** A query that could not be read. */
    data class Malformed(val reason: String) : Verdict {
        /**
         * Nothing was decided, so nothing may be stored.
         */
        override val isCacheable: Boolean get() = false
    }
}
