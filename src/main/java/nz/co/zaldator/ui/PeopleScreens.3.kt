package nz.co.zaldator.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.CoroutineScope
import nz.co.zaldator.account.AccountClient

@Composable
private fun joinDialogContent(
    invitation: String?,
    scope: CoroutineScope,
    onJoined: () -> Unit,
    client: AccountClient,
    onJoin: (AccountClient.Person) -> Unit,
    inviteInput: MutableState<String>,
    loading: MutableState<Boolean>,
    status: MutableState<String?>,
    error: MutableState<String?>,
    pin: MutableState<String>,
    confirmPin: MutableState<String>,
) {
    // With no invitation yet, only the check step shows. Returning here keeps the PIN button
    // hidden.
    if (invitation == null) {
        val canPrepare = inviteText(inviteInput).isNotBlank() && !busy(loading)
        val prepare = {
            var invite = ""
            joinAttempt(scope, onJoined, loading, error,
                request = { invite = client.inviteFrom(inviteText(inviteInput)) },
                onSuccess = { setStatus(status, invite) })
        }
        TextButton(onClick = prepare, enabled = canPrepare) { Text(if (busy(loading)) "Checking…" else "Next") }
        return
    }

    // Enabling needs only 4+ digits in the first PIN. The confirm PIN is checked on click, and
    // matching it implies the same length.
    val ready = pinText(pin).length >= 4 && !busy(loading)
    val join = {
        if (pinText(pin) != confirmPinText(confirmPin)) {
            setError(error, "The two PINs don't match.")
        } else {
            // Set inside request and read in onSuccess, so onJoin runs only when acceptInvite
            // returned a non-null person.
            var joined: AccountClient.Person? = null
            joinAttempt(scope, onJoined, loading, error,
                request = { joined = client.acceptInvite(inviteText(inviteInput), pinText(pin)) },
                onSuccess = { joined?.let(onJoin) }) }
    }
    TextButton(onClick = join, enabled = ready) { Text(if (busy(loading)) "Please wait…" else "Say yes") }
}

@Composable
private fun joinDialogCancelButton(onClick: () -> Unit, loading: MutableState<Boolean>) {
    TextButton(
        onClick = onClick,
        enabled = !busy(loading),
    ) { Text("Cancel") }
}

@Composable
private fun PinField(label: String, value: String, onChange: (String) -> Unit) {
    // Drops non-digits and keeps at most 8, so "1a2b3" becomes "123". Keyed on onChange so the
    // filter is rebuilt only when the callback changes.
    val chooseDigits = remember(onChange) {
        { typed: String -> onChange(typed.filter { it.isDigit() }.take(8)) }
    }
    OutlinedTextField(
        value = value,
        onValueChange = chooseDigits,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth(),
    )
}
