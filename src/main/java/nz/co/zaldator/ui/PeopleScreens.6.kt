package nz.co.zaldator.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import nz.co.zaldator.account.AccountClient

// Builds the lazy list body of the person screen: header, streak, pending requests,
// devices, allowed partners, history and actions.
private fun LazyListScope.personScreenContent(
    showTitle: Boolean,
    detail: AccountClient.PersonDetail?,
    personName: String,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    pageState: MutableIntState,
    onBack: () -> Unit,
    scope: CoroutineScope,
    onItemAction: (AccountClient.Waiting) -> Unit,
    onRefresh: () -> Unit,
    client: AccountClient,
    person: AccountClient.Person,
    pendingState: MutableState<Boolean>,
    confirmStopState: MutableState<Boolean>,
) {
    if (showTitle) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { backIcon() }
                Spacer(Modifier.width(4.dp))
                Text(personName, style = MaterialTheme.typography.titleLarge)
            }
        }
    }
    errorMessage(errorState)?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }

    // Without detail, show only a loading or failure message. The return below keeps every later
    // section, which reads detail, from running.
    if (detail == null) {
        item {
            Muted(if (isLoading(loadingState)) "Loading\u2026" else "Couldn't load this page.")
        }
        // Retry is offered only when not loading, so it cannot stack onto a load already in
        // flight. It works by raising the page count by one.
        if (!isLoading(loadingState)) {
            item {
                TextButton(onClick = { setPageCount(pageState, pageCount(pageState) + 1) }) { retryLabel() }
            }
        }
        return
    }

    item {
        val detailStreak = detail.streak
        InfoCard(streakTitle(detailStreak.current), streakBody(detailStreak.current, detailStreak.best, "Their", "they"))
    }

    if (detail.requests.isNotEmpty()) {
        item { Heading("Asking to be allowed (${detail.requests.size})") }
        val ps = detail.requests
        // The "req:" and "dev:" prefixes keep request ids and device names from clashing as keys
        // in this one list. Lazy list keys must be unique, so two requests with the same id would
        // fail.
        items(ps.size, key = { "req:" + ps[it].id }) {
            requestItem(ps, it, scope, onItemAction, onRefresh, client, person, loadingState, pageState)
        }
    }

    item { spacerAfterRequests() }

    if (detail.devices.isEmpty()) item { noDevicesLabel() }
    val pds = detail.devices
    // Devices are keyed by name, so two devices sharing a name would give a duplicate key. An
    // empty list adds no rows, only the label above.
    items(pds.size, key = { "dev:" + pds[it].name }) { deviceItem(pds, it) }

    item { devicesSpacer() }

    if (detail.allow.isEmpty()) {
        item { noAllowLabel() }
    }

    if (detail.allow.isNotEmpty()) {
        // All allowed partners render inside one card under the fixed key "allow", not as separate
        // list items.
        item(key = "allow") {
            CardRows(detail.allow) { a ->
                allowedRow(scope, onItemAction, onRefresh, client, person, loadingState, pageState, a)
            }
        }
    }

    item {
        SandCard {
            sandCardContent(scope, onItemAction, onRefresh, client, person, loadingState, pageState)
        }
    }

    item { allowSpacer() }

    item {
        SandCard {
            historyCard(detail, scope, onItemAction, onRefresh, client, person, loadingState, pageState)
        }
    }

    item { afterSandCard() }

    item {
        SandCard {
            Row(
                Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Only you know it. Any one partner's PIN unlocks $personName's phone.",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(12.dp))
                // Disabled while loading. The click only raises the pending flag and acts on
                // nothing directly.
                OutlinedButton(
                    onClick = { setPendingFlag(pendingState, true) },
                    enabled = !isLoading(loadingState)
                ) { outlinedLabel() }
            }
        }
    }

    item { partnerSpacer() }

    item {
        SandCard {
            // With no other partners, the card says this user is the only partner instead of
            // showing an empty joined string.
            val partnersText = if (detail.otherPartners.isEmpty()) {
                "You're $personName's only partner."
            } else {
                detail.otherPartners.joinToString(", ")
            }
            Text(partnersText, Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium)
        }
    }

    if (detail.history.isNotEmpty()) {
        item { historyHeading() }
        item(key = "history") {
            // Only the first 30 history entries are shown.
            CardRows(detail.history.take(30), historyRowContent)
        }
    }

    item { footerSpacer() }
    item { footerLabel() }

    item {
        Spacer(Modifier.height(8.dp))
        // Like the PIN button, this only raises a confirmation flag and is disabled while loading.
        TextButton(
            onClick = { setConfirmStopFlag(confirmStopState, true) },
            enabled = !isLoading(loadingState)
        ) { Text("Stop being $personName's partner", color = MaterialTheme.colorScheme.error) }
    }
}
