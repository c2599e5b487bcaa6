/*
 * Shows a dialog that collects a numeric PIN, runs the supplied verify function on a background
 * dispatcher, and then either calls onAccepted or shows an inline error. While a check runs, the
 * checking flag disables the field, both buttons and outside-tap dismissal. pinErrorMessage turns
 * rejection and lockout results into text, and waitText rounds the remaining milliseconds up to
 * whole seconds or minutes.
 */
package nz.co.zaldator.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nz.co.zaldator.filter.PinGate

// The longest PIN the prompt accepts; further digits are dropped.
private const val MAX_DIGITS = 12

/** Asks for the PIN and hands each attempt to [verify]. */
@Composable
fun PinPrompt(
    reason: String,
    verify: (String) -> PinGate.Result,
    onAccepted: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Holds only digits, at most MAX_DIGITS of them, because onValueChange filters every edit; it
    // is cleared after a failed attempt.
    var attempt by remember { mutableStateOf("") }
    // Set from pinErrorMessage after a failed attempt and cleared on the next keystroke; while it
    // is non-null the field shows its error state.
    var error by remember { mutableStateOf<String?>(null) }
    // True from the Unlock click until verify returns; the field, both buttons and
    // onDismissRequest all read it.
    var checking by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = { if (!checking) onDismiss() },
        title = { Text("Enter your PIN") },
        text = {
            Column {
                Text(reason)
                OutlinedTextField(
                    value = attempt,
                    onValueChange = { value ->
                        attempt = value.filter { it.isDigit() }.take(MAX_DIGITS)
                        error = null
                    },
                    label = { Text("PIN") },
                    singleLine = true,
                    enabled = !checking,
                    isError = error != null,
                    supportingText = (error ?: if (checking) "Checking…" else null)?.let { { Text(it) } },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = attempt.isNotEmpty() && !checking,
                onClick = {
                    checking = true
                    val typed = attempt
                    scope.launch {
                        // Off the main thread: verifying may be slow, and the prompt should say
                        // it is checking rather than freeze.
                        val result = withContext(Dispatchers.Default) { verify(typed) }
                        // Reset before branching, so the field and buttons become usable again
                        // after a rejection.
                        checking = false
                        when (result) {
                            // NotConfigured is handled like Accepted, so when verify reports no
                            // PIN configured the prompt passes straight through.
                            PinGate.Result.Accepted,
                            PinGate.Result.NotConfigured -> onAccepted()
                            is PinGate.Result.Rejected,
                            is PinGate.Result.LockedOut -> {
                                // Emptying the attempt also disables Unlock until new digits are
                                // typed.
                                attempt = ""
                                error = pinErrorMessage(result)
                            }
                        }
                    }
                },
            ) { Text("Unlock") }
        },
        dismissButton = {
            TextButton(enabled = !checking, onClick = onDismiss) { Text("Cancel") }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

/**
 * Returns null for results that need no message; a Rejected result mentions a wait only when its
 * lockoutMillis is positive.
 */
fun pinErrorMessage(result: PinGate.Result): String? = when (result) {
    PinGate.Result.Accepted,
    PinGate.Result.NotConfigured -> null
    is PinGate.Result.Rejected ->
        if (result.lockoutMillis > 0) "Wrong PIN. Try again in ${waitText(result.lockoutMillis)}." else "Wrong PIN."
    is PinGate.Result.LockedOut ->
        "Too many wrong attempts. Try again in ${waitText(result.remainingMillis)}."
}

fun waitText(millis: Long): String {
    // Ceiling division, so any partial second counts as a whole one: 1 ms and 1000 ms both give 1
    // second, and 1001 ms gives 2.
    val seconds = (millis + 999) / 1000
    return if (seconds < 60) {
        "$seconds second${if (seconds == 1L) "" else "s"}"
    } else {
        // Rounds up to whole minutes: 60 s gives 1 minute, 61 s gives 2, and 90000 ms (90 s) gives
        // 2 minutes.
        val minutes = (seconds + 59) / 60
        "$minutes minute${if (minutes == 1L) "" else "s"}"
    }
}
