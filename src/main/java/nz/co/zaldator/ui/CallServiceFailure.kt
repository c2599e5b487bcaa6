/*
 * Runs work and returns what it threw, or null on normal completion.
 */
package nz.co.zaldator.ui

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.callServiceFailure(work: () -> Unit): Throwable? =
    runCatching { work() }.exceptionOrNull()
