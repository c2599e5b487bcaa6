package nz.co.zaldator.proxy

import java.util.concurrent.atomic.AtomicLong

/**
 * A small in-memory ring of recent query outcomes. A ring buffer caps the memory cost no
 * matter how many queries are recorded.
 */
class QueryLog(private val capacity: Int = DEFAULT_CAPACITY) {
    init {
        require(capacity > 0) { "capacity must be positive" }
    }

    private val entries = ArrayDeque<QueryLogEntry>(capacity)
    private val listeners = mutableListOf<(QueryLogEntry) -> Unit>()
    private val nextId = AtomicLong(1)

    fun record(entry: QueryLogEntry) {
        // Ids are taken before the lock, so they are unique, but racing threads may store entries
        // out of id order.
        val stored = entry.copy(id = nextId.getAndIncrement())
        val toCall: List<(QueryLogEntry) -> Unit>
        synchronized(entries) {
            // At capacity the oldest entry is evicted first; with 2000 slots, the 2001st record
            // drops the first.
            if (entries.size == capacity) entries.removeFirst()
            entries.addLast(stored)
            // Copied under the lock so listeners added or removed during callbacks do not disturb
            // this pass.
            toCall = listeners.toList()
        }
        // Outside the lock, so a slow subscriber does not stall recording; a failing one is ignored.
        toCall.forEach { listener ->
            runCatching { listener(stored) }
        }
    }

    /** Most recent first. */
    fun recent(limit: Int = capacity): List<QueryLogEntry> = synchronized(entries) {
        entries.asReversed().take(limit)
    }

    /** Most recent first, restricted to blocked and would-block queries. */
    fun blocked(limit: Int = capacity): List<QueryLogEntry> = synchronized(entries) {
        // Filtering comes before take, so the limit counts only blocked and would-block entries.
        entries.asReversed().filter { it.outcome == Outcome.BLOCKED || it.outcome == Outcome.WOULD_BLOCK }.take(limit)
    }

    val size: Int
        get() = synchronized(entries) { entries.size }

    fun clear() = synchronized(entries) { entries.clear() }

    /**
     * Registers [listener] to be called once for every entry recorded from now on. Pair with
     * [removeListener] when the subscriber no longer needs it.
     */
    fun addListener(listener: (QueryLogEntry) -> Unit): Boolean =
        synchronized(entries) { listeners.add(listener) }

    fun removeListener(listener: (QueryLogEntry) -> Unit): Boolean =
        synchronized(entries) { listeners.remove(listener) }

    companion object {
        const val DEFAULT_CAPACITY = 2000
    }
}
