package nz.co.zaldator.vpn

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.time.Instant
import nz.co.zaldator.filter.AllowRule
import nz.co.zaldator.filter.AllowSource

/**
 * Handles the "Allow this" action on the blocked-traffic notification.
 *
 * A paired device sends the site to the service as a request. An unpaired
 * device without a PIN writes the allow rule directly. An unpaired device
 * with a PIN does nothing.
 */
class AllowActionReceiver : BroadcastReceiver() {

    /** What the allow action does with a blocked site. */
    enum class Action { ASK, ALLOW, NONE }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_ALLOW) return
        val domain = intent.getStringExtra(EXTRA_DOMAIN) ?: return
        // An input that AllowRule rejects ends the broadcast before the runtime is bound.
        val rule = AllowRule.fromUserInput(
            raw = domain,
            includeSubdomains = false,
            source = AllowSource.FROM_BLOCK_LOG,
            note = "allowed from the notification",
            createdAt = Instant.now(),
        ) ?: return

        // A receiver is one entry point among several. It does not assume the
        // caller bound the runtime before sending it.
        VpnRuntime.bind(SharedPreferencesSettingsStore(context))

        when (actionFor(context)) {
            Action.ASK -> ask(context, rule)
            Action.ALLOW -> VpnRuntime.allow(rule)
            // Returning here skips the refresh and the cancel, so the notification stays as it
            // was.
            Action.NONE -> return
        }
        // For ASK this runs at once, before the background request has answered, so the refresh
        // cannot yet show a newly pending site.
        VpnRuntime.notificationRefresh?.invoke()
        context.getSystemService(NotificationManager::class.java)
            .cancel(TOAST_NOTIFICATION_ID)
    }

    /** Sends the request to the service on a background thread and records it if it is pending. */
    private fun ask(context: Context, rule: AllowRule) {
        // Without a token this returns before goAsync, so nothing needs finishing.
        val token = VpnRuntime.phoneToken ?: VpnRuntime.deviceToken ?: return
        // goAsync keeps the broadcast alive after onReceive returns, so the process is not dropped
        // while the request is in flight. The finally block always calls finish, even if the
        // request throws.
        val pending = goAsync()
        Thread({
            try {
                val outcome = Heartbeat(VpnRuntime.serviceUrl, token, timeoutMs = 8000)
                    .requestSite(rule.pattern, false, "")
                // Only a pending request is remembered, and only once.
                if (outcome == Heartbeat.RequestResult.PENDING &&
                    rule.pattern !in VpnRuntime.pendingRequests
                ) {
                    VpnRuntime.pendingRequests = VpnRuntime.pendingRequests + rule.pattern
                }
                if (outcome == null) {
                    Log.w(TAG, "request for ${rule.pattern} did not reach the service")
                }
            } finally {
                pending.finish()
            }
        }, "bulwark-request").start()
    }

    companion object {
        const val ACTION_ALLOW = "nz.co.zaldator.vpn.ALLOW"
        const val EXTRA_DOMAIN = "domain"
        private const val TOAST_NOTIFICATION_ID = 2
        private const val TAG = "BulwarkAllow"

        /**
         * What to do with a blocked site: a paired device asks the service, an
         * unpaired device without a PIN allows it directly, and otherwise nothing
         * happens.
         */
        fun actionFor(context: Context): Action = when {
            // Pairing is checked first, so a PIN has no effect on a paired device.
            VpnRuntime.isPaired -> Action.ASK
            // No PIN set: the rule goes in directly.
            SharedPreferencesPinState(context).hashHex == null -> Action.ALLOW
            // Locked and unpaired: nothing is done.
            else -> Action.NONE
        }
    }
}
