package nz.co.zaldator.proxy

/** One query as seen by the proxy. */
data class QueryLogEntry(
    val timestampMillis: Long,
    val name: String,
    val type: Int,
    val outcome: Outcome,
    /** Optional detail about the outcome. */
    val detail: String? = null,
    /** Monotonic insertion id assigned by [QueryLog.record]. */
    val id: Long = 0L,
)
