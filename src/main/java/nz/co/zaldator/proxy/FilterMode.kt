package nz.co.zaldator.proxy

/** How the core acts on a query that matched a filter. */
enum class FilterMode {
    /** Report-only: flag it, but still resolve it. */
    OBSERVE,

    /** Block the query. */
    ENFORCE,
}
