package nz.co.zaldator.filter

/**
 * What one manual list refresh came to, as the screens show it.
 */
sealed interface UpdateResult {
    /** At least one list was downloaded afresh, so the lists should be reloaded. */
    data object Updated : UpdateResult

    /** Every list was already current. */
    data object UpToDate : UpdateResult

    /** Nothing new arrived; [reason] says which lists failed and why. */
    data class NoChange(val reason: String) : UpdateResult
}
