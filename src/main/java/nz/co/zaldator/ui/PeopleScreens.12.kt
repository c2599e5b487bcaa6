package nz.co.zaldator.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nz.co.zaldator.account.AccountClient

// Account alert settings: each switch and radio row reports its choice back
// through onChange as an updated copy of the alerts.
@Composable
private fun AlertSettings(
    alerts: AccountClient.Alerts,
    busy: Boolean,
    onChange: (AccountClient.Alerts) -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

        Muted("You're always told if protection goes off or goes quiet. That can't be turned off.")

        SwitchRow(
            label = "Sites they ask for",
            checked = alerts.requests,
            busy = busy,
            onChange = { onChange(alerts.copy(requests = it)) },
        )
        SwitchRow(
            label = "Blocked adult sites and ways around the filter",
            checked = alerts.lookups,
            busy = busy,
            onChange = { onChange(alerts.copy(lookups = it)) },
        )
        // The radio rows show only while lookups is on, but siteNames is kept by copy, so turning
        // lookups off and on restores the earlier choice.
        if (alerts.lookups) {
            // Both radios read the one siteNames flag, so exactly one is ever selected.
            RadioRow(
                label = "Just how many, by type",
                selected = !alerts.siteNames,
                busy = busy,
                onSelect = { onChange(alerts.copy(siteNames = false)) },
            )
            RadioRow(
                label = "How many, and the site names",
                selected = alerts.siteNames,
                busy = busy,
                onSelect = { onChange(alerts.copy(siteNames = true)) },
            )
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, busy: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the label the leftover width, keeping the switch at the row's end.
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // Input is off while busy because each onChange copies the alerts passed in now, so a
        // second tap before they update would build on old values.
        Switch(checked = checked, onCheckedChange = onChange, enabled = !busy)
    }
}

@Composable
private fun RadioRow(label: String, selected: Boolean, busy: Boolean, onSelect: () -> Unit) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onSelect, enabled = !busy)
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}
