package nz.co.zaldator.filter

/**
 * Collects the domains of one list and builds its [BlockCategory].
 *
 * Each domain goes through [Domain.normalize] and is kept as its [DomainHash];
 * repeats are accepted and counted once in the built category.
 */
class BlockCategoryBuilder(
    private val id: Int,
    private val name: String,
) {
    private var hashes = LongArray(1024)
    private var count = 0

    /** Adds [domain]; false (and nothing added) when it is not a usable name. */
    fun add(domain: String): Boolean {
        val normalized = Domain.normalize(domain) ?: return false
        if (count == hashes.size) hashes = hashes.copyOf(count * 2)
        hashes[count++] = DomainHash.hash(normalized)
        return true
    }

    /** Adds every one of [domains]; unusable names are skipped. */
    fun addAll(domains: Iterable<String>): BlockCategoryBuilder {
        for (domain in domains) add(domain)
        return this
    }

    /** The category of everything added so far, enabled. */
    fun build(): BlockCategory {
        val sorted = hashes.copyOf(count)
        sorted.sort()
        // Drop repeats in place: sorting puts equal hashes next to each other.
        var distinct = 0
        for (i in sorted.indices) {
            if (distinct == 0 || sorted[i] != sorted[distinct - 1]) sorted[distinct++] = sorted[i]
        }
        return BlockCategory(id, name, if (distinct == sorted.size) sorted else sorted.copyOf(distinct))
    }
}
