package nz.co.zaldator.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import nz.co.zaldator.account.AccountClient

// Each entry is a waiting request, shown as a RequestCard.
class RequestItemContent(
    private val items: List<AccountClient.Waiting>,
    private val scope: CoroutineScope,
    private val toast: (String) -> Unit,
    private val onSignedOut: () -> Unit,
    private val client: AccountClient,
    private val person: AccountClient.Person,
    private val busyDelegate: MutableState<Boolean>,
    private val reloadDelegate: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val request = items.get(index = index)
        // Reading the state during composition makes this card recompose when busy changes.
        val isBusy = busyDelegate.value
        // this.scope is the CoroutineScope property, not the LazyItemScope parameter. The
        // delegates are not keys, so the handler keeps the ones it was built with.
        val answer = remember(this.scope, toast, onSignedOut, client, person, request) {
            AnswerRequestHandler(client, person, request, toast, this.scope, onSignedOut, busyDelegate, reloadDelegate)
        }
        RequestCard(request = request, busy = isBusy, onAnswer = answer)
    }
}
