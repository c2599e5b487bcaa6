package nz.co.zaldator.filter

/**
 * One block list, as the sorted, distinct [DomainHash] values of its domains.
 * Made by [BlockCategoryBuilder]; immutable, so a toggle makes a copy that shares
 * the hashes (see [BlocklistStore.setEnabled]).
 */
class BlockCategory internal constructor(
    val id: Int,
    val name: String,
    private val hashes: LongArray,
    /** Whether the category takes part in matching. */
    val enabled: Boolean = true,
) {
    /** Number of distinct domains. */
    val size: Int get() = hashes.size

    /** Approximate heap taken by the hashes: 8 bytes each plus the array header. */
    val heapBytes: Long get() = 16L + 8L * hashes.size

    /** True if the domain whose [DomainHash] is [hash] is on this list. */
    fun contains(hash: Long): Boolean = hashes.binarySearch(hash) >= 0

    /** This category with [enabled] set, sharing the hashes. */
    internal fun withEnabled(enabled: Boolean): BlockCategory =
        if (enabled == this.enabled) this else BlockCategory(id, name, hashes, enabled)
}
