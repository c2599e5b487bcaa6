package nz.co.zaldator.proxy

/** What happened to a query, as recorded in the [QueryLog]. */
enum class Outcome {
    /** The query was blocked. */
    BLOCKED,

    /** The query matched a block but was not blocked. Kept distinct from [FORWARDED]. */
    WOULD_BLOCK,

    /** An allow rule let the query through. */
    ALLOWED_BY_RULE,

    /** Forwarded upstream after being rewritten. */
    REWRITTEN,

    /** Forwarded upstream unchanged. */
    FORWARDED,

    /** Could not be answered because the upstream failed. */
    UPSTREAM_FAILED,

    /** Ignored. */
    DROPPED,
}
