package nz.co.zaldator.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nz.co.zaldator.account.AccountClient

/**
 * A state code not listed here is shown raw.
 */
private val STATES = mapOf(
    "ok" to "Protecting",
    "watching" to "Watch-only: blocking nothing",
    "stopped" to "Filtering is switched off",
    "silent" to "Not reporting in",
)

/** The list of people being looked after, with a "join" button at the bottom. With
 *  nobody in the list, one short line of [emptyText] is shown instead. */
fun LazyListScope.lookingAfter(
    people: List<AccountClient.Person>,
    onOpen: (AccountClient.Person) -> Unit,
    onJoin: () -> Unit,
    emptyText: String = "Nobody yet. If someone sends you an invite code, you can say yes here.",
) {
    item { Header("Looking after") }
    if (people.isEmpty()) item { Muted(emptyText) }
    // The prefix keeps these keys apart from other items in the list. Duplicate person ids would
    // break the unique-key rule.
    items(people, key = { "person:${it.id}" }) { person ->
        SandCard(onClick = { onOpen(person) }) {
            Text(person.name, style = Sand.Type.body.copy(fontWeight = FontWeight.Medium))
            Spacer(Modifier.height(2.dp))
            // A kind missing from PEOPLE drops the state entirely and shows only "Paused" or "…".
            Line(
                (PEOPLE[person.kind]?.let { k -> "$k - ${STATES[person.state] ?: person.state}" })
                    ?: (if (person.paused) "Paused" else "…"),
            )
        }
    }
    item {
        OutlinedButton(onJoin, Modifier.fillMaxWidth()) { Text("Look after someone else") }
    }
}

/** Runs [work] on the IO dispatcher while busy, then calls [after] on success,
 *  [onSignedOut] when signed out, or [onError] with a message for any other failure. */
fun CoroutineScope.callService(
    setBusy: (Boolean) -> Unit,
    onError: (String) -> Unit,
    onSignedOut: () -> Unit,
    work: () -> Unit,
    after: () -> Unit,
) {
    setBusy(true)
    launch {
        val error = withContext(Dispatchers.IO) {
            // Every failure comes back as a value, so busy is always cleared and exactly one
            // callback runs.
            runCatching { work() }.exceptionOrNull()
        }
        // This runs back on the calling scope, before any callback, so callbacks see the screen as
        // no longer busy.
        setBusy(false)
        val whatHappened = "Something went wrong. Try again."
        when (error) {
            null -> after()
            is AccountClient.SignedOut -> onSignedOut()
            is IOException -> onError(error.message ?: whatHappened)
            else -> onError(whatHappened)
        }
    }
}
