package nz.co.zaldator.filter

/**
 * The block categories the engine matches against.
 *
 * Every category starts enabled in a new store; [setEnabled] toggles them by
 * name within this store (the runtime re-applies the stored toggles after each
 * swap). Reads take the current list without locking.
 */
class BlocklistStore(categories: List<BlockCategory>) {

    @Volatile
    var categories: List<BlockCategory> = categories.map { it.withEnabled(true) }
        private set

    /** Distinct domains over all categories, enabled or not. */
    val totalEntries: Int get() = categories.sumOf { it.size }

    /** Approximate heap taken by all categories. */
    val heapBytes: Long get() = categories.sumOf { it.heapBytes }

    /**
     * Blocked when [domain] (normalized) or one of its parents is on an enabled
     * category; the nearest suffix wins, then the earlier category.
     */
    fun match(domain: String): Verdict.Blocked? {
        val current = categories
        if (current.none { it.enabled }) return null
        Domain.forEachSuffix(domain) { start ->
            // One hash per suffix, tried against every enabled category.
            val hash = DomainHash.hash(domain, start, domain.length)
            for (category in current) {
                if (category.enabled && category.contains(hash)) {
                    return Verdict.Blocked(category.name, domain.substring(start))
                }
            }
            true
        }
        return null
    }

    /** Turns every category named [name] on or off; false if there is none. */
    @Synchronized
    fun setEnabled(name: String, enabled: Boolean): Boolean {
        if (categories.none { it.name == name }) return false
        categories = categories.map { if (it.name == name) it.withEnabled(enabled) else it }
        return true
    }

    companion object {
        val EMPTY = BlocklistStore(emptyList())
    }
}
