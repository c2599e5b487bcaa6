package nz.co.zaldator.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.text.take
import nz.co.zaldator.account.AccountClient

// Join a ward with an invite code, then set the PIN, typed twice.
@Composable
fun JoinDialog(
    client: AccountClient,
    onJoined: (AccountClient.Person) -> Unit,
    onSignedOut: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var inviteCode by remember { mutableStateOf("") }
    // Null means no ward yet, so the invite-code step shows. Once set, the dialog switches to the
    // PIN step.
    var ward by remember { mutableStateOf<String?>(null) }
    var pin by remember { mutableStateOf("") }
    var pinAgain by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun call(work: () -> Unit, after: () -> Unit) {
        scope.callService({ busy = it }, { error = it }, onSignedOut, work, after)
    }

    AlertDialog(
        // The dialog can't be closed while a request is running.
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            if (ward == null) {
                TextButton(
                    enabled = !busy && inviteCode.length >= 4,
                    onClick = {
                        call({
                            // The ward is set only after join returns, so the PIN step appears
                            // only for a ward that has been joined.
                            val joined = client.join(inviteCode)
                            ward = joined.wardDisplayName
                        }) {}
                    },
                ) { Text("Join") }
            } else {
                // Enabled only for 4 to 8 digits typed the same twice. For example, "1234" twice
                // enables it, but "12a4" or "12345" against "12344" does not.
                TextButton(
                    enabled = !busy && pin.all { it.isDigit() } &&
                        pin.length in 4..8 && pin == pinAgain,
                    onClick = {
                        call({
                            // The PIN is set before the person is fetched. onJoined runs inside
                            // the work, ahead of the dismiss passed as after.
                            client.setPin(pin)
                            val person = client.person()
                            onJoined(person)
                        }) { onDismiss() }
                    },
                ) { Text("Set PIN") }
            }
        },
        dismissButton = {
            TextButton({ if (!busy) onDismiss() }) {
                Text("Not now")
            }
        },
        title = { Text(if (ward == null) "Invite code" else "Look after $ward") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                if (ward == null) {
                    Text("Type the code from the invite.")
                    OutlinedTextField(
                        value = inviteCode,
                        onValueChange = { inviteCode = it.take(12); error = null },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = domainStyle,
                        label = { Text("Code") },
                        placeholder = { Text("ABC123") },
                        singleLine = true,
                    )
                } else {
                    Text(
                        "Choose a PIN of 4 to 8 digits. It unlocks $ward's phone when they " +
                            "need something turned down. Nobody else sees it, $ward included.",
                    )
                    PinField("Your PIN for $ward", pin) { pin = it; error = null }
                    PinField("Same PIN again", pinAgain) { pinAgain = it; error = null }
                }
                // The error shows under whichever step is active.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
