package nz.co.zaldator.ui

/** Runs [work] and returns what it threw, or null when it finished normally. */
internal fun attemptFailure(work: () -> Unit): Throwable? = runCatching(work).exceptionOrNull()
