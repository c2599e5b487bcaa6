/*
 * Keeps one update record per list id; ListDownloader reads it before each request and writes it
 * after a 200 or 304.
 */
package nz.co.zaldator.lists

interface UpdateStore {
    /**
     * Null means no earlier record, so no conditional headers are sent.
     */
    fun record(id: String): UpdateRecord?
    fun put(id: String, record: UpdateRecord)
    fun all(): Map<String, UpdateRecord>
}
