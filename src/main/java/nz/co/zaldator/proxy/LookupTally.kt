package nz.co.zaldator.proxy

import java.util.LinkedHashSet

/**
 * Aggregated per-category counts of blocked lookups, plus a capped sample of the domains
 * behind them. Only categories in [REPORTED] are kept.
 */
class LookupTally(
    private val maxSites: Int = MAX_SITES,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** Category -> count of blocked lookups. */
    private val counts = HashMap<String, Int>()
    private val sites = LinkedHashSet<Site>()
    private var store: Store? = null
    private var savedAt: Long = 0L

    /**
     * Pipes counting into [store], merging back whatever it had saved. Idempotent: only the
     * first call has an effect. The loaded counts and sites are re-checked against [REPORTED].
     */
    @Synchronized
    fun attach(store: Store) {
        if (this.store != null) return
        this.store = store
        store.load()?.let { persisted ->
            persisted.counts.forEach { (category, count) ->
                if (category in REPORTED && count > 0) {
                    // Added to any counts recorded before attaching, not replaced.
                    counts[category] = (counts[category] ?: 0) + count
                }
            }
            persisted.sites.forEach { site ->
                if (sites.size < maxSites && site.category in REPORTED) sites.add(site)
            }
        }
        // Save right away so the store holds the merged tally.
        save()
    }

    fun record(entry: QueryLogEntry) {
        if (entry.outcome != Outcome.BLOCKED && entry.outcome != Outcome.WOULD_BLOCK) return
        val category = entry.detail ?: return
        // Allowlist: only reported categories are counted.
        if (category !in REPORTED) return
        synchronized(this) {
            counts[category] = (counts[category] ?: 0) + 1
            if (sites.size < maxSites) {
                // Normalised so "Example.COM." and "example.com" share one slot. The set drops
                // duplicates, and a repeat doesn't use a slot.
                sites.add(Site(entry.name.lowercase().trimEnd('.'), category))
            }
            // Persist at most once every SAVE_EVERY_MILLIS.
            if (store != null && clock() - savedAt >= SAVE_EVERY_MILLIS) save()
        }
    }

    fun snapshot(): Snapshot = synchronized(this) { Snapshot(counts.toMap(), sites.toList()) }

    /** Subtract exactly what was sent — events recorded mid-send survive for the next window. */
    fun commit(sent: Snapshot) {
        synchronized(this) {
            sent.counts.forEach { (category, n) ->
                val left = (counts[category] ?: 0) - n
                // Subtracting keeps what arrived during the send. For example, 5 counted, 3 sent
                // and 2 more recorded leaves 4. Zero or less drops the key.
                if (left > 0) counts[category] = left else counts.remove(category)
            }
            // Sites match by domain and category, so only sampled entries that were sent are
            // removed.
            sites.removeAll(sent.sites.toSet())
            // Persist the reduced tally immediately.
            save()
        }
    }

    private fun save() {
        val store = store ?: return
        savedAt = clock()
        // Failures are swallowed, but savedAt has already moved, so [record] won't retry for
        // SAVE_EVERY_MILLIS.
        runCatching { store.save(Snapshot(counts.toMap(), sites.toList())) }
    }

    /** A sampled hostname tagged with the category it was counted in. */
    data class Site(val domain: String, val category: String)

    data class Snapshot(val counts: Map<String, Int>, val sites: List<Site>) {
        /**
         * Only counts decide emptiness. Sites alone don't make a snapshot non-empty.
         */
        val isEmpty: Boolean get() = counts.isEmpty()
    }

    companion object {
        const val MAX_SITES = 50

        /** Minimum interval between saves triggered by [record]. */
        const val SAVE_EVERY_MILLIS = 60_000L

        /** The only categories that are counted and reported. */
        val REPORTED = setOf("nsfw", "bypass")
    }

    /** Persistence for [snapshot]/[commit]. */
    interface Store {
        fun load(): Snapshot?
        fun save(snapshot: Snapshot)
    }
}
