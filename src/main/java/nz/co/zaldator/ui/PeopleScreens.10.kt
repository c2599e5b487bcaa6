package nz.co.zaldator.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nz.co.zaldator.account.AccountClient

/** The labels behind the protection states a device can report. */
private val STATES = mapOf(
    "ok" to "Protecting",
    "watching" to "Watch-only: blocking nothing",
    "stopped" to "Filtering is switched off",
    "silent" to "Not reporting in"
)

/** A device and how its protection is doing. */
@Composable
private fun DeviceCard(device: AccountClient.Device) {
    val noReportYet = device.lastSeen == null
    // A state of "ok" is not enough on its own: a device that has never reported is shown in the
    // error colour whatever its state says.
    val protecting = device.state == "ok" && !noReportYet
    SandCard {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(device.name, style = MaterialTheme.typography.titleMedium)
            // Unknown states are shown as their raw key
            val stateText = if (noReportYet) "Waiting for its first report"
                else STATES[device.state] ?: device.state
            Text(
                stateText,
                color = if (protecting) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.error
            )
            // The report line appears only after a first report; uninstall protection is a
            // nullable flag, so null reads as "unknown".
            device.lastSeen?.let { lastSeen ->
                val protection = when (device.uninstallProtection) {
                    true -> "on"
                    false -> "off"
                    null -> "unknown"
                }
                Muted("Last report ${date(lastSeen)} · uninstall protection $protection")
            }
            // A null count hides this line; zero still shows.
            device.entries?.let { Muted("${formatCount(it)} sites on its blocklists") }
            if (device.localAllow.isNotEmpty()) {
                Muted("Allowed on the phone itself: ${device.localAllow.joinToString(", ")}")
            }
        }
    }
}
