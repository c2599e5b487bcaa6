package nz.co.zaldator.filter

import java.time.Clock
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong

/**
 * Decision engine: allow rules override blocklists; a name matching neither
 * is [Verdict.NoMatch]. Wraps [BlocklistStore] and [AllowRuleIndex] behind a
 * memoizing [DecisionCache].
 *
 * Thread-safe: the rule stores are `@Volatile` and the counters are atomic.
 */
class FilterEngine(
    blocklists: BlocklistStore = BlocklistStore.EMPTY,
    allowRules: AllowRuleIndex = AllowRuleIndex.EMPTY,
    private val clock: Clock = Clock.systemUTC(),
    cacheSize: Int = 4096,
) {
    @Volatile var blocklists: BlocklistStore = blocklists
        private set

    @Volatile var allowRules: AllowRuleIndex = allowRules
        private set

    private val cache = DecisionCache(cacheSize)
    /** Bumped with each cache clear, so a verdict evaluated against replaced rules is not stored. */
    private val generation = AtomicLong()
    private val queries = AtomicLong()
    private val blocked = AtomicLong()
    private val allowed = AtomicLong()
    private val malformed = AtomicLong()

    /** Decide for a raw QNAME (as it appears in a DNS question). */
    fun decide(queryName: String): Verdict {
        queries.incrementAndGet()
        // Malformed names are never cached; the cache is keyed on normalized names.
        val key = Domain.normalize(queryName)
        if (key == null) {
            malformed.incrementAndGet()
            return Verdict.Malformed("not a valid domain name: '$queryName'")
        }
        // Hits still bump the blocked/allowed counters, so they count every answered query, not
        // only fresh evaluations; NoMatch bumps neither.
        val hit = cache.get(key)
        if (hit != null) {
            when (hit) {
                is Verdict.Blocked -> blocked.incrementAndGet()
                is Verdict.Allowed -> allowed.incrementAndGet()
                else -> {}
            }
            return hit
        }
        // The clock is read once per evaluation, and the resulting verdict is cached under the
        // normalized name, unless the rules changed meanwhile.
        val seen = generation.get()
        val verdict = evaluate(key, clock.instant())
        synchronized(cache) { if (generation.get() == seen) cache.put(key, verdict) }
        return verdict
    }

    /** True iff this engine would block [queryName]. */
    fun isBlocked(queryName: String): Boolean = decide(queryName).isBlocked

    private fun evaluate(domain: String, now: Instant): Verdict {
        // Allow rules are checked first, so an allowed name is never blocked even when a blocklist
        // also lists it.
        allowRules.match(domain, now)?.let {
            allowed.incrementAndGet()
            return it
        }
        blocklists.match(domain)?.let {
            blocked.incrementAndGet()
            return it
        }
        return Verdict.NoMatch
    }

    /** Swap in a new allow-rule set; invalidates the cache. */
    fun updateAllowRules(rules: AllowRuleIndex) {
        allowRules = rules
        // Cached verdicts may reflect the previous rule set, so they are dropped after the swap.
        invalidate()
    }

    /** Swap in a new blocklist store; invalidates the cache. */
    fun updateBlocklists(store: BlocklistStore) {
        blocklists = store
        invalidate()
    }

    /** Flip one category's toggle (by name); invalidates the cache if the category was found. */
    fun setCategoryEnabled(name: String, enabled: Boolean): Boolean {
        val found = blocklists.setEnabled(name, enabled)
        // An unknown category name changes nothing, so the cache is kept.
        if (found) {
            invalidate()
        }
        return found
    }

    private fun invalidate() = synchronized(cache) {
        generation.incrementAndGet()
        cache.clear()
    }

    data class Stats(
        val queries: Long,
        val blocked: Long,
        val allowed: Long,
        val malformed: Long,
        val blocklistEntries: Int,
        val allowRuleCount: Int,
        val blocklistHeapBytes: Long,
        val cache: DecisionCache.Stats,
    )

    fun stats(): Stats = Stats(
        queries = queries.get(),
        blocked = blocked.get(),
        allowed = allowed.get(),
        malformed = malformed.get(),
        blocklistEntries = blocklists.totalEntries,
        allowRuleCount = allowRules.size,
        blocklistHeapBytes = blocklists.heapBytes,
        cache = cache.snapshot(),
    )

    fun resetStats() {
        queries.set(0)
        blocked.set(0)
        allowed.set(0)
        malformed.set(0)
        /**
         * Only counters are reset here; the rule stores are left as they are.
         */
        cache.resetStats()
    }
}
