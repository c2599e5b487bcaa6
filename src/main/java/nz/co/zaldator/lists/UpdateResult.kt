package nz.co.zaldator.lists

/**
 * Every outcome carries the source id, so results can be matched back.
 */
sealed interface UpdateResult {
    val id: String

    data class Downloaded(override val id: String, val bytes: Long) : UpdateResult

    /** The server said nothing had changed, so the file on disk is still good. */
    data class NotModified(override val id: String) : UpdateResult

    data class Failed(override val id: String, val reason: String) : UpdateResult
}
