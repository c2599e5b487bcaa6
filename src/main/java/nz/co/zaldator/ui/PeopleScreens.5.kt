package nz.co.zaldator.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import nz.co.zaldator.account.AccountClient

@Composable
fun PersonScreen(
    client: AccountClient,
    person: AccountClient.Person,
    name: String,
    onMessage: (String) -> Unit,
    onSignedOut: () -> Unit,
    onLeft: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf<AccountClient.PersonDetail?>(null) }
    var busy by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    var refresh by remember { mutableIntStateOf(0) }
    // The dialog's confirm button is disabled while a call is busy, so it cannot be sent twice.
    var showPin by remember { mutableStateOf(false) }
    var showLeave by remember { mutableStateOf(false) }

    // Runs a service call with the busy flag set; the refresh counter is bumped whether
    // the call fails or succeeds so the screen reloads.
    fun change(work: () -> Unit, after: () -> Unit = {}) =
        scope.callService(
            { busy = it },
            { message ->
                onMessage(message)
                // On failure, any open dialog stays open.
                refresh++
            },
            onSignedOut,
            work,
        ) {
            // The caller's step runs before the counter bump, so dialogs close and messages show
            // before the refresh.
            after()
            refresh++
        }

    if (showPin) AlertDialog(
        onDismissRequest = { showPin = false },
        confirmButton = {
            TextButton(
                onClick = {
                    val newPin = pin
                    change({ client.changePin(person.id, newPin) }) {
                        // The dialog closes only on success; after a failure it stays open with
                        // the entered PIN kept, so the user can retry.
                        showPin = false
                        onMessage("PIN changed. $name's phone picks it up within 15 minutes.")
                    }
                },
                enabled = !busy,
            ) { Text("Change") }
        },
        text = { OutlinedTextField(pin, { pin = it }, label = { Text("New PIN") }) },
    )

    if (showLeave) AlertDialog(
        onDismissRequest = { showLeave = false },
        confirmButton = {
            TextButton(
                onClick = {
                    change({ client.leave(person.id) }) {
                        showLeave = false
                        onMessage("You're no longer $name's partner")
                        // Called last, after the leave succeeded and the message was sent.
                        onLeft()
                    }
                },
                enabled = !busy,
            ) { Text("Leave") }
        },
    )
}
