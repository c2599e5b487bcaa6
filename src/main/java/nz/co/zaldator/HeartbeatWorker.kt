package nz.co.zaldator

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

import nz.co.zaldator.account.PhoneEnrolment
import nz.co.zaldator.filter.AllowSource
import nz.co.zaldator.filter.PhoneReply
import nz.co.zaldator.filter.PinGate
import nz.co.zaldator.filter.SyncedAllowList
import nz.co.zaldator.proxy.FilterMode
import nz.co.zaldator.ui.PatrolNames
import nz.co.zaldator.vpn.BulwarkAdminReceiver
import nz.co.zaldator.vpn.Heartbeat
import nz.co.zaldator.vpn.SharedPreferencesPinState
import nz.co.zaldator.vpn.SharedPreferencesSettingsStore
import nz.co.zaldator.vpn.VpnRuntime

/**
 * Tells the service how this phone is doing and takes back what the partners decided: the PIN,
 * whether site names are wanted, the sites blocked for everyone, the partners' names, the
 * allowed sites and the requests still waiting. Runs only while connected; a report the
 * service didn't answer makes the work retry.
 */
class HeartbeatWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {

    override fun doWork(): Result {
        VpnRuntime.bind(SharedPreferencesSettingsStore(applicationContext))
        // A phone that isn't enrolled has no one to report to; the periodic work stays scheduled.
        if (token() == null) return Result.success()
        return if (reportNow(applicationContext)) {
            Result.success()
        } else {
            Log.w(TAG, "heartbeat did not reach the service; will retry")
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "BulwarkHeartbeat"
        private const val PERIODIC_NAME = "bulwark.heartbeat.periodic"
        private const val ONE_SHOT_NAME = "bulwark.heartbeat.now"
        private const val TIMEOUT_MILLIS = 10_000

        private val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /** The phone's token, or the older per-device one; null when not enrolled. */
        private fun token(): String? = VpnRuntime.phoneToken ?: VpnRuntime.deviceToken

        /** Report roughly every fifteen minutes, from now on. Idempotent. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(HeartbeatWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        /** Report once, as soon as there is a network, instead of waiting for the next round. */
        fun reportSoon(context: Context) {
            val request = OneTimeWorkRequest.Builder(HeartbeatWorker::class.java)
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(ONE_SHOT_NAME, ExistingWorkPolicy.REPLACE, request)
        }

        /**
         * Reports on the calling thread and applies the reply. Returns whether the service
         * answered; false at once when the phone isn't enrolled.
         */
        fun reportNow(context: Context): Boolean {
            VpnRuntime.bind(SharedPreferencesSettingsStore(context))
            val token = token() ?: return false
            val tally = VpnRuntime.lookups.snapshot()
            // Site names go out only when the partners asked for them, and only what goes out is
            // committed: unsent sites stay in the tally.
            val sent = if (VpnRuntime.sendSites) tally else tally.copy(sites = emptyList())
            val report = Heartbeat.Report(
                name = PhoneEnrolment.nameFor(context),
                state = when {
                    !VpnRuntime.isRunning -> "stopped"
                    VpnRuntime.mode == FilterMode.OBSERVE -> "watching"
                    else -> "ok"
                },
                adminActive = BulwarkAdminReceiver.isActive(context),
                adminDisabledAtMillis = VpnRuntime.adminDisabledAtMillis,
                revokedAtMillis = VpnRuntime.lastRevokedAtMillis,
                entries = VpnRuntime.engineStats().blocklistEntries,
                localAllow = VpnRuntime.userRules()
                    .filter { it.source != AllowSource.SYNCED }
                    .map { if (it.includeSubdomains) "*.${it.pattern}" else it.pattern },
                lookups = sent,
            )
            val body = Heartbeat(VpnRuntime.serviceUrl, token, TIMEOUT_MILLIS).report(report)
                ?: return false
            // The service took the report, so what it carried leaves the tally; lookups recorded
            // while it was on its way stay for the next one.
            VpnRuntime.lookups.commit(sent)

            PhoneReply.parse(body)?.let { reply ->
                PinGate(SharedPreferencesPinState(context)).applyFromService(reply.locked, reply.pins)
                VpnRuntime.sendSites = reply.sendSites
                // No "blocked" key leaves the set as it was; an empty list clears it.
                reply.blockedForEveryone?.let { VpnRuntime.setBlockedForEveryone(it) }
                PatrolNames.save(context, reply.partnerNames)
            }
            SyncedAllowList.parse(body)?.let { synced ->
                VpnRuntime.setSyncedRules(synced.rules)
                VpnRuntime.pendingRequests = synced.pending
            }
            return true
        }

        /**
         * Asks the partners to allow [pattern], on the calling thread. Null when the phone
         * isn't enrolled or the service couldn't be reached.
         */
        fun requestSite(pattern: String, includeSubdomains: Boolean): Heartbeat.RequestResult? {
            val token = token() ?: return null
            return Heartbeat(VpnRuntime.serviceUrl, token, TIMEOUT_MILLIS)
                .requestSite(pattern, includeSubdomains, "")
        }
    }
}
