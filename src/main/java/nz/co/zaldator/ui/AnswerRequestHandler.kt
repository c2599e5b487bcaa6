/*
 * Turns an allow/subtree choice into work for personScreenChange: each invoke builds a fresh
 * AnswerRequestAction and AnswerToastAction from the fixed person and request, then passes them
 * with the shared busy flag and reload counter.
 */
package nz.co.zaldator.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import nz.co.zaldator.account.AccountClient

// Answers a waiting request for the person, then toasts the outcome.
class AnswerRequestHandler(
    private val client: AccountClient,
    private val person: AccountClient.Person,
    private val request: AccountClient.Waiting,
    private val toast: (String) -> Unit,
    private val scope: CoroutineScope,
    private val onSignedOut: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val reload: MutableIntState,
) : (Boolean, Boolean) -> Unit {
    override fun invoke(allow: Boolean, subtree: Boolean) {
        val answer = AnswerRequestAction(client, person, request, allow, subtree)
        // The toast gets the same allow flag as the answer, so its wording matches what was sent.
        val onDone = AnswerToastAction(toast, allow, request)
        // The answer goes in as the change and the toast as its completion callback.
        personScreenChange(scope, onSignedOut, busy, toast, reload, answer, onDone)
    }
}
