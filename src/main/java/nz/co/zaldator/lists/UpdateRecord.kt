package nz.co.zaldator.lists

/** What was true of a list the last time it was successfully downloaded. */
data class UpdateRecord(
    val etag: String? = null,
    val lastModified: String? = null,
    val lastSuccessMillis: Long = 0L,
    val sizeBytes: Long = 0L,
)
