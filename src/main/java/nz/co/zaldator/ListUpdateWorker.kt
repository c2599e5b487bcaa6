package nz.co.zaldator

import android.content.Context
import android.util.Log

import androidx.work.BackoffPolicy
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

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import nz.co.zaldator.filter.UpdateResult as RefreshResult
import nz.co.zaldator.lists.ListCatalog
import nz.co.zaldator.lists.ListDownloader
import nz.co.zaldator.lists.UpdateResult
import nz.co.zaldator.vpn.VpnRuntime

/**
 * Keeps the lists current with no one asking. Runs only while connected and
 * with the battery not low; a failed list makes the work retry.
 */
class ListUpdateWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {

    override fun doWork(): Result {
        val results = updateAll(applicationContext)

        // Re-read whatever is now on disk.
        runCatching { VpnRuntime.setBlocklists(ListRepository.load(applicationContext)) }
            .onFailure { Log.e(TAG, "could not reload lists", it) }

        val failures = results.filterIsInstance<UpdateResult.Failed>()
        return if (failures.isEmpty()) {
            Result.success()
        } else {
            Log.w(TAG, "${failures.size} list(s) failed; will retry")
            // Periodic runs back off exponentially from 30 minutes. The one-shot sets no backoff,
            // so it uses WorkManager's default.
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "BulwarkUpdate"
        private const val PERIODIC_NAME = "bulwark.lists.periodic"
        private const val ONE_SHOT_NAME = "bulwark.lists.now"

        /**
         * Both requests share these constraints, so a manual run also waits for a network and a
         * battery that is not low.
         */
        private val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(true)
            .build()

        /** Fetches every default list once, logging each outcome. */
        private fun updateAll(context: Context): List<UpdateResult> {
            val downloader = ListDownloader(
                ListRepository.listsDir(context),
                SharedPreferencesUpdateStore(context),
            )
            return downloader.updateAll(ListCatalog.DEFAULT) { source, result ->
                Log.i(TAG, "${source.id}: $result")
            }
        }

        /**
         * Fetches now, in the caller's coroutine but off the main thread, and sums the
         * per-list results up: any download is Updated, all not-modified is UpToDate,
         * otherwise NoChange naming the failed lists. The caller reloads the lists.
         */
        suspend fun runOnce(context: Context): RefreshResult {
            val results = withContext(Dispatchers.IO) { updateAll(context.applicationContext) }
            val failures = results.filterIsInstance<UpdateResult.Failed>()
            return when {
                results.any { it is UpdateResult.Downloaded } -> RefreshResult.Updated
                failures.isEmpty() -> RefreshResult.UpToDate
                else -> RefreshResult.NoChange(
                    "Could not update " + failures.joinToString { "${it.id} (${it.reason})" },
                )
            }
        }

        /** Re-fetch roughly daily, from now on. Idempotent. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(ListUpdateWorker::class.java, 1, TimeUnit.DAYS)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        /** Fetch now instead of waiting for the daily run. */
        fun runNow(context: Context) {
            val request = OneTimeWorkRequest.Builder(ListUpdateWorker::class.java)
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(ONE_SHOT_NAME, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
