/*
 * Keeps update records by id in a plain map, and every read and write locks on that map.
 */
package nz.co.zaldator.lists

/** An UpdateStore kept in memory only. */
class InMemoryUpdateStore : UpdateStore {
    private val records = mutableMapOf<String, UpdateRecord>()

    override fun record(id: String): UpdateRecord? = synchronized(records) { records[id] }

    override fun put(id: String, record: UpdateRecord) {
        synchronized(records) { records[id] = record }
    }

    /**
     * Returns a copy made under the lock, so later puts leave the caller's map unchanged.
     */
    override fun all(): Map<String, UpdateRecord> = synchronized(records) { records.toMap() }
}
