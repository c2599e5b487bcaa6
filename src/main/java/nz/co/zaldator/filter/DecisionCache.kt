package nz.co.zaldator.filter

/**
 * A bounded least-recently-used map from normalized name to [Verdict].
 *
 * Verdicts that are not [Verdict.isCacheable] are never stored. Thread-safe: every
 * access holds the map's monitor.
 */
class DecisionCache(private val capacity: Int) {

    private val entries = object : LinkedHashMap<String, Verdict>(16, 0.75f, true) {
        // Access order plus this check evicts the least recently used entry once full.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Verdict>?): Boolean =
            size > capacity
    }
    private var hits = 0L
    private var misses = 0L

    /** The cached verdict for [key], or null; counts a hit or a miss. */
    fun get(key: String): Verdict? = synchronized(entries) {
        val verdict = entries[key]
        if (verdict != null) hits++ else misses++
        verdict
    }

    fun put(key: String, verdict: Verdict) {
        if (!verdict.isCacheable) return
        synchronized(entries) { entries[key] = verdict }
    }

    /** Drops every entry; the hit and miss counters are kept. */
    fun clear() {
        synchronized(entries) { entries.clear() }
    }

    data class Stats(
        val hits: Long,
        val misses: Long,
        val size: Int,
    ) {
        /** Share of lookups answered from the cache; 0.0 before the first lookup. */
        val hitRate: Double
            get() = if (hits + misses == 0L) 0.0 else hits.toDouble() / (hits + misses)
    }

    fun snapshot(): Stats = synchronized(entries) { Stats(hits, misses, entries.size) }

    /** Zeroes the counters; the entries are kept. */
    fun resetStats() {
        synchronized(entries) {
            hits = 0
            misses = 0
        }
    }
}
