/*
 * Runs a periodic background check for a partner. Each run reads the account feed from the last
 * saved cursor, turns new events into notifications, then saves the new cursor. That cursor in
 * AccountStore is the only state carried between runs. Scheduling is unique by name, so at most
 * one such periodic job exists.
 */
package nz.co.zaldator.partner

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import nz.co.zaldator.MainActivity
import nz.co.zaldator.R
import nz.co.zaldator.account.AccountClient
import nz.co.zaldator.account.AccountStore
import nz.co.zaldator.filter.FeedDigest

/**
 * Checks in with the account to see whether any of the phones this person looks after has gone
 * quiet or flagged anything, and raises a notification for each notice in the feed.
 */
class PartnerWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {

    override fun doWork(): Result {
        val store = AccountStore(applicationContext)
        // A device that isn't signed in reports success without using the network, and the
        // periodic job stays scheduled.
        if (!store.signedIn) return Result.success()

        return try {
            poll(applicationContext, store)
            Result.success()
        } catch (e: AccountClient.SignedOut) {
            show(applicationContext, ID_SIGNED_OUT, CHANNEL_ALERTS, "Two Flags",
                "You've been signed out. Open Two Flags to sign in again, or you won't hear about anything.")
            Result.success()
        } catch (e: Exception) {
            // Any other failure asks WorkManager to retry. Since the cursor was not saved, the
            // same events are fetched again, and any already posted are replaced under the same
            // ids.
            Result.retry()
        }
    }

    companion object {
        private const val CHANNEL_ALERTS = "partner-alerts"
        private const val CHANNEL_REQUESTS = "partner-requests"
        private const val CHANNEL_LOOKUPS = "partner-lookups"
        private const val CHANNEL_NEWS = "partner-news"

        private const val ID_SIGNED_OUT = 9001

        private const val NAME = "bulwark.partner"

        /** Check roughly every fifteen minutes, whenever the network allows. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(PartnerWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an existing schedule untouched, so calling this again does not restart
            // the fifteen-minute timer, which is the shortest period WorkManager allows.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.KEEP, request,
            )
        }

        fun cancel(context: Context): Operation =
            WorkManager.getInstance(context).cancelUniqueWork(NAME)

        private fun poll(context: Context, store: AccountStore) {
            val client = AccountClient(store)
            val cursor = store.feedCursor
            val result = client.feed(cursor)

            // Nothing worth saying the first time round. This only records where we are, so that
            // the next check can tell what is new.
            if (cursor != null) {
                for (item in FeedDigest.digest(result.events, store.id)) {
                    // The id is the hash of key and last event id joined by a colon, e.g. key k
                    // with last event 42 hashes "k:42". A later event on the same item gets a new
                    // notification, while posting the same one again replaces it.
                    show(context, (item.key + ":" + item.lastEventId).hashCode(), channelFor(item.kind), item.title, item.text)
                }
            }
            // This is saved only after the loop, so an exception from the feed call or the digest
            // leaves the old cursor for the next run.
            store.feedCursor = result.latest
        }

        private fun channelFor(kind: FeedDigest.Kind): String = when (kind) {
            FeedDigest.Kind.ALERT -> CHANNEL_ALERTS
            FeedDigest.Kind.REQUEST -> CHANNEL_REQUESTS
            FeedDigest.Kind.LOOKUPS -> CHANNEL_LOOKUPS
            FeedDigest.Kind.NEWS -> CHANNEL_NEWS
        }

        private fun show(context: Context, id: Int, channel: String, title: String, text: String) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            // Channels are registered on every call. Creating an existing channel again keeps the
            // importance already set for it, so repeating this is harmless.
            manager.createNotificationChannels(listOf(
                NotificationChannel(CHANNEL_ALERTS, "Protection alerts", NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = "Protection on a phone you look after went off or quiet" },
                NotificationChannel(CHANNEL_REQUESTS, "Site requests", NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = "Someone you look after asks for a site to be allowed" },
                NotificationChannel(CHANNEL_LOOKUPS, "Blocked lookups", NotificationManager.IMPORTANCE_LOW)
                    .apply { description = "Blocked adult sites and ways around the filter, if you asked to hear" },
                NotificationChannel(CHANNEL_NEWS, "Updates", NotificationManager.IMPORTANCE_LOW)
                    .apply { description = "Answers, allowed sites, and partners joining or leaving" },
            ))

            // Request code 0 with the same intent means every notification shares one
            // PendingIntent that brings the main activity forward.
            val open = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE,
            )
            // The collapsed view shows only the first line of text, and the full text appears when
            // expanded.
            val notification = Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_stat_bulwark)
                .setContentTitle(title)
                .setContentText(text.substringBefore('\n'))
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            // A failing notify is swallowed, so a notification problem never turns a finished poll
            // into a retry.
            runCatching { manager.notify(id, notification) }
        }
    }
}
