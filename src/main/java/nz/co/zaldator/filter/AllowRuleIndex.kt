package nz.co.zaldator.filter

import java.time.Instant

/**
 * The allow rules, indexed by the [DomainHash] of their patterns.
 *
 * A rule matches its own name, and the names under it when it
 * [AllowRule.includeSubdomains]; a rule past its expiry matches nothing.
 * Immutable, so it can be shared between threads.
 */
class AllowRuleIndex private constructor(
    private val byHash: Map<Long, List<AllowRule>>,
    /** Number of rules indexed. */
    val size: Int,
) {

    /**
     * The first active rule allowing [domain] (already normalized), nearest suffix
     * first, or null.
     */
    fun match(domain: String, now: Instant): Verdict.Allowed? {
        Domain.forEachSuffix(domain) { start ->
            val candidates = byHash[DomainHash.hash(domain, start, domain.length)]
            if (candidates != null) {
                val length = domain.length - start
                for (rule in candidates) {
                    // Only the full name may match a rule without subdomains.
                    if (start > 0 && !rule.includeSubdomains) continue
                    if (!rule.isActiveAt(now)) continue
                    // The hash only picks candidates; the pattern itself must be the suffix.
                    if (rule.pattern.length == length && domain.regionMatches(start, rule.pattern, 0, length)) {
                        return Verdict.Allowed(rule, domain.substring(start))
                    }
                }
            }
            true
        }
        return null
    }

    companion object {
        val EMPTY = AllowRuleIndex(emptyMap(), 0)

        /** Rules keep their order within one pattern, so the earlier of two rules wins. */
        fun of(rules: List<AllowRule>): AllowRuleIndex {
            if (rules.isEmpty()) return EMPTY
            val byHash = HashMap<Long, MutableList<AllowRule>>()
            for (rule in rules) {
                byHash.getOrPut(DomainHash.hash(rule.pattern)) { ArrayList(1) }.add(rule)
            }
            return AllowRuleIndex(byHash, rules.size)
        }
    }
}
