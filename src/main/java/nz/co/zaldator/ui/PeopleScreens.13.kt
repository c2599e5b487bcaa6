package nz.co.zaldator.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

/** Asks twice for a new PIN for [name]'s phone and hands it to [onSave] once both entries match. */
@Composable
private fun PinDialog(
    name: String, busy: Boolean,
    onSave: (String) -> Unit, onDismiss: () -> Unit,
) {
    var pin by remember { mutableStateOf("") }
    // Only the first entry's length gates the confirm button. This one is checked just by equality
    // on press, so "1234" against "123" shows the mismatch message.
    var two by remember { mutableStateOf("") }
    // Null hides the message; only a confirm press with differing entries sets it.
    var error by remember { mutableStateOf<String?>(null) }
    // Dismissing is ignored while a save is still in flight.
    val dismiss = remember(busy, onDismiss) { { if (!busy) onDismiss() } }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("New PIN for ${name}'s phone") },
        dismissButton = { TextButton(onDismiss, enabled = !busy) { Text("Cancel") } },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("4 to 8 digits. Your old PIN stops working once the phone next reports in.")
                // Any edit to either field clears the message, so it only reflects the last
                // confirm press.
                PinField("New PIN", pin, onChange = { pin = it; error = null })
                PinField("Same PIN again", two, onChange = { two = it; error = null })
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (pin != two) error = "The two PINs don't match."
                    else onSave(pin)
                },
                enabled = pin.length >= 4 && !busy,
            ) { Text("Set PIN on that phone") }
        })
}
