/*
 * Sends the allow request for the rule's pattern and subdomain flag on the IO dispatcher, then
 * turns the outcome into a toast; only an unlocked result applies the rule through VpnRuntime, and
 * both unlocked and already-allowed results call HeartbeatWorker.reportSoon.
 */
package nz.co.zaldator

import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nz.co.zaldator.filter.AllowRule
import nz.co.zaldator.ui.UiState
import nz.co.zaldator.vpn.Heartbeat
import nz.co.zaldator.vpn.VpnRuntime

/**
 * Asks the service to let a site through and toasts the outcome.
 * A `null` result means the service couldn't be reached.
 */
internal suspend fun MainActivity.allowSite(rule: AllowRule, state: State<UiState>) {
    val result = withContext(Dispatchers.IO) {
        HeartbeatWorker.requestSite(rule.pattern, rule.includeSubdomains)
    }
    val message = when (result) {
        null -> "Couldn't reach the service. Try again with a connection."
        Heartbeat.RequestResult.UNLOCKED -> {
            VpnRuntime.allow(rule)
            HeartbeatWorker.reportSoon(this)
            "Allowed ${rule.pattern}"
        }
        Heartbeat.RequestResult.ALREADY_ALLOWED -> {
            HeartbeatWorker.reportSoon(this)
            "${rule.pattern} is already allowed. It will work shortly."
        }
        // A pending request changes nothing locally; the decider named in the message is read from
        // the current UI state at this moment.
        Heartbeat.RequestResult.PENDING ->
            "Asked ${state.value.decider} to allow ${rule.pattern}"
    }
    toast(message)
}
