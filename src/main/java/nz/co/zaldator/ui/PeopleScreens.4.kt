package nz.co.zaldator.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nz.co.zaldator.account.AccountClient

// Shows one person's details, with a PIN dialog and a confirmation dialog for
// stopping being their partner.
@Composable
fun PersonScreen(
    client: AccountClient, person: AccountClient.Person, onBack: () -> Unit, onLeft: () -> Unit,
    onSignedOut: () -> Unit, toast: (String) -> Unit, modifier: Modifier = Modifier,
    inlineHeader: Boolean = true,
) {
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf<AccountClient.PersonDetail?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Reload counter: bumping it reruns the LaunchedEffect below, so the details are fetched
    // again.
    var id by remember { mutableIntStateOf(0) }
    var confirmingLeave by remember { mutableStateOf(false) }
    var confirmingRemove by remember { mutableStateOf(false) }
    // Runs a change with its errors shown as toasts, then reloads the details.
    fun change(work: () -> Unit, onDone: () -> Unit) {
        // Errors here go to a toast rather than to error, so a failed change keeps the loaded
        // details on screen. id++ comes after onDone, so every completed change reloads the
        // details.
        callService(scope, { busy = it }, { if (it != null) toast(it) }, onSignedOut, work) { onDone(); id++ }
    }

    // Runs once on entry and again each time id changes.
    LaunchedEffect(id) {
        var loaded: AccountClient.PersonDetail? = null
        // The result goes into a local first. detail and error are only set in the last block, so
        // a reload that reports an error keeps any earlier detail alongside the error card.
        callService(scope, { busy = it }, { error = it }, onSignedOut, { loaded = client.person(person.id) }) {
            detail = loaded
            error = null
        }
    }

    val name = person.name
    val d = detail

    if (confirmingLeave) {
        PinDialog(name, busy, onConfirm = { pin ->
            change({ client.leaveAsPartner(person.id, pin) }) {
                toast("Removed — $name has been told")
                confirmingLeave = false
            }
        }, onDismiss = { confirmingLeave = false })
    }
    // Also needs the loaded detail, because the wording depends on how many other partners there
    // are.
    if (confirmingRemove && d != null) {
        // With one other partner the text reads "1 other partner". With two it reads "2 other
        // partners".
        val onlyPartner = d.otherPartners.isEmpty()
        AlertDialog(
            onDismissRequest = { confirmingRemove = false },
            title = { Text("Stop being $name's partner?") },
            text = { Text(
                if (onlyPartner) "You're $name's only partner. Their phone stays protected, but nothing will need a PIN, so they can turn protection down themselves. They'll be told."
                else "$name will still have ${d.otherPartners.size} other partner${if (d.otherPartners.size == 1) "" else "s"}. They'll be told."
            ) },
            confirmButton = {
                TextButton(onClick = {
                    change({ client.removePartner(person.id) }) {
                        // The dialog is closed before onLeft, so it is never left open on a screen
                        // being left.
                        confirmingRemove = false
                        toast("No longer $name's partner")
                        onLeft()
                    }
                }, enabled = !busy) { Text("Stop") }
            },
            dismissButton = { TextButton(onClick = { confirmingRemove = false }) { Text("Cancel") } },
        )
    }

    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Header(inlineHeader, onBack, name) }
        item {
            // The spinner shows only while nothing is loaded and no error is set. Once an error is
            // set, the ErrorCard below shows instead.
            if (d == null) { if (error == null) Centered { CircularProgressIndicator() } }
            else if (d.self) {
                CardColumn {
                    Text("You are $name's partner", style = MaterialTheme.typography.titleSmall)
                    Button(
                        onClick = { confirmingLeave = true },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                            contentColor = MaterialTheme.colorScheme.onErrorContainer,
                        ),
                    ) { Text("End our relationships…") }
                }
            } else {
                CardColumn {
                    Text("$name's partner", style = MaterialTheme.typography.titleSmall)
                    OutlinedButton(
                        onClick = { confirmingRemove = true },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    ) { Text("Stop being $name's partner…") }
                }
            }
        }
        // The note appears only after the details have loaded.
        if (d != null) {
            item { Note("Protection and the fence are managed by the partner — everyone who shares this phone gets the same say in them.") }
        }
        error?.let { e -> item { ErrorCard(e) } }
    }
}
