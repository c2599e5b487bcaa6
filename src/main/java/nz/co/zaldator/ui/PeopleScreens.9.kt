package nz.co.zaldator.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nz.co.zaldator.account.AccountClient

@Composable
fun RequestCard(request: AccountClient.Waiting, busy: Boolean, onAnswer: (Boolean, Boolean) -> Unit) {
    // Seeded once from request.subtree and kept across recompositions, so later changes to the
    // request's subtree value do not reset the user's choice.
    val subtree = remember { mutableStateOf(request.subtree) }
    SandCard {
        Column(Modifier.padding(16.dp)) {
            Text(request.domain, style = domainStyle)
            // listOfNotNull drops a missing device or date, so no stray " · " separator appears.
            Muted(listOfNotNull(request.device, date(request.at)).joinToString(" · "))
            if (request.reason.isNotBlank()) Text("“${request.reason}”", style = MaterialTheme.typography.bodyMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(subtree.value, { subtree.value = it })
                Text("Also its subdomains", style = MaterialTheme.typography.bodyMedium)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // onAnswer gets (allowed, subtree), with the checkbox's current value passed on
                // both Allow and Decline.
                Button({ onAnswer(true, subtree.value) }, enabled = !busy) { Text("Allow") }
                OutlinedButton({ onAnswer(false, subtree.value) }, enabled = !busy) { Text("Decline") }
            }
        }
    }
}
