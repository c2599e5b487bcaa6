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
    private val busy: MutableState<Boolean>,
    private val reload: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val request = items[index]
        // Reading the state during composition makes this card recompose when busy changes.
        val isBusy = busy.value
        // busy and reload are not keys, so the handler keeps the ones it was built with.
        val answer = remember(scope, toast, onSignedOut, client, person, request) {
            AnswerRequestHandler(client, person, request, toast, scope, onSignedOut, busy, reload)
        }
        RequestCard(request = request, busy = isBusy, onAnswer = answer)
    }
}
