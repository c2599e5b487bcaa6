package nz.co.zaldator.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import nz.co.zaldator.account.AccountClient
import nz.co.zaldator.account.AccountClient.Alerts
import nz.co.zaldator.account.AccountClient.Allowed
import nz.co.zaldator.account.AccountClient.Person
import nz.co.zaldator.account.AccountClient.PersonDetail

/** One allowed domain with who added it, its note, and a button to remove it. */
@Composable
private fun AllowedEntryRow(
    scope: CoroutineScope,
    error: (String?) -> Unit,
    onDone: () -> Unit,
    client: AccountClient,
    person: Person,
    working: MutableState<Boolean>,
    reload: MutableIntState,
    entry: Allowed,
) {
    // Controls are disabled while working is set, so no second change can start from this row
    // while one is running.
    val canWork = !working.value
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Subtree entries are shown with a "*." prefix before the domain.
            Text("${if (entry.subtree) "*." else ""}${entry.domain}", style = domainStyle)
            val provenance =
                listOfNotNull(entry.by?.let { "by $it" }, entry.note.takeIf { it.isNotBlank() }?.let { "“$it”" })
                    .joinToString(" · ")
            // When there is no adder and the note is blank, a single space keeps the muted line in
            // place so rows stay the same height.
            Muted(provenance.ifEmpty { " " })
        }
        TextButton({
            changePerson(scope, onDone, working, error, reload, {
                client.removeAllowed(person.id, entry.domain)
            })
        }, enabled = canWork) { Text("Remove") }
    }
}

/** Section for adding a site to the person's allowed list. */
@Composable
private fun AddSiteSection(
    scope: CoroutineScope,
    error: (String?) -> Unit,
    onDone: () -> Unit,
    client: AccountClient,
    person: Person,
    working: MutableState<Boolean>,
    reload: MutableIntState,
) {
    Column(Modifier.padding(16.dp)) {
        val canWork = !working.value
        // Remembered so the same callback is handed to AddSite across recompositions.
        val onAdd: (String, Boolean) -> Unit = remember(scope, error, onDone, client, person) {
            { domain, subtree ->
                changePerson(scope, onDone, working, error, reload, {
                    client.addAllowed(person.id, domain, subtree)
                })
            }
        }
        // The first argument is true while a change is running.
        AddSite(!canWork, onAdd)
    }
}

/** The person's alert settings; each change is saved. */
@Composable
private fun AlertsSection(
    detail: PersonDetail,
    scope: CoroutineScope,
    error: (String?) -> Unit,
    onDone: () -> Unit,
    client: AccountClient,
    person: Person,
    working: MutableState<Boolean>,
    reload: MutableIntState,
) {
    Column(Modifier.padding(16.dp)) {
        val alerts = detail.alerts
        val canWork = !working.value
        val onChange: (Alerts) -> Unit = remember(scope, error, onDone, client, person) {
            { a ->
                changePerson(scope, onDone, working, error, reload, { saveAlerts(client, person, a) })
            }
        }
        AlertSettings(alerts, !canWork, onChange)
    }
}
