/*
 * Robolectric tests of PartnerWorker, run both through the test WorkManager driver and directly
 * with TestListenableWorkerBuilder. Its notifications are read back from the shadow
 * NotificationManager. The tests check the feed cursor kept in AccountStore: the first run only
 * records it, and a later run posts one notice per channel and advances it. A failed call returns
 * retry and leaves it, and a session the service rejects signs the partner out.
 */
package nz.co.zaldator.partner

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import nz.co.zaldator.account.AccountClient
import nz.co.zaldator.account.AccountStore
import nz.co.zaldator.vpn.VpnRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 17: PartnerWorker's feed checks against the account-service stand-in, and its cursor rules. */
@RunWith(RobolectricTestRunner::class)
class PartnerWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = AccountStore(app)
    /**
     * A getter, so every read sees the notifications posted so far.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Runs one attempt of the worker outside WorkManager and blocks for its result.
     */
    private fun run(): ListenableWorker.Result =
        TestListenableWorkerBuilder.from(app, PartnerWorker::class.java).build().startWork().get()

    @Test
    fun scheduledChecksPostOneNotificationPerNoticeOnItsChannel() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val service = startService(app)
        try {
            val sam = AccountClient(store).apply { signUp("Sam", "sam@partner.test", "password1") }
            val pat = Ward(app, "Pat").apply { heartbeat("ok") }
            val patId = sam.acceptInvite(pat.invite(), "1234").id
            PartnerWorker.schedule(app)
            // single() asserts schedule enqueued exactly one work under the unique name.
            val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("bulwark.partner").get().single().id
            val driver = WorkManagerTestInitHelper.getTestDriver(app)!!

            // Meeting the constraints runs the work on the test driver's synchronous executor, so
            // its effects are visible on return.
            driver.setAllConstraintsMet(id)
            // The first run only records where the feed is: Pat's earlier events post nothing.
            assertEquals(service.events.size.toLong(), store.feedCursor)
            assertTrue(posted.isEmpty())

            // With lookups on for some partner, the service turns a heartbeat with counts into a
            // lookups event.
            sam.setAlerts(patId, AccountClient.Alerts(requests = true, lookups = true, siteNames = false))
            // A stopped report with counts raises both a protection event and a lookups event
            // about Pat.
            pat.heartbeat("stopped", mapOf("nsfw" to 2))
            pat.ask("school.example")
            sam.addAllowed(patId, "news.example", true)
            assertEquals(ListenableWorker.Result.success(), run())
            // Keyed by channel, one expected title per channel.
            assertEquals(
                mapOf("partner-alerts" to "Check on Pat", "partner-lookups" to "Pat: blocked lookups",
                    "partner-requests" to "Pat asks for a site", "partner-news" to "Pat"),
                posted.associate { it.channelId to it.extras.getString("android.title") },
            )
            // Event ids are list positions from 1, so the latest id equals the event count.
            assertEquals(service.events.size.toLong(), store.feedCursor)
        } finally {
            service.stop()
        }
    }

    @Test
    fun signedOutSkipsTheNetworkAFailureKeepsTheCursorAndALapsedSessionIsNoticed() {
        // Nothing listens on this loopback port: any call would fail.
        VpnRuntime.serverUrl = "http://127.0.0.1:1"
        // With no session the worker succeeds without calling the closed port.
        assertEquals(ListenableWorker.Result.success(), run())

        // 64 hex characters, the length the service reads from the cookie. Now the worker does
        // call out, the call fails, and it asks for a retry.
        store.cookie = "bw_user=" + "ab".repeat(32)
        store.feedCursor = 7
        assertEquals(ListenableWorker.Result.retry(), run())
        // A failed run must leave the cursor and the notifications untouched.
        assertEquals(7L, store.feedCursor)
        assertTrue(posted.isEmpty())

        // The service doesn't know this session: the partner hears they were signed out.
        val service = startService(app)
        try {
            // The service answers 401 for the unknown session. The worker still reports success,
            // clears the sign-in and posts a single alert.
            assertEquals(ListenableWorker.Result.success(), run())
            assertFalse(store.signedIn)
            assertEquals("partner-alerts", posted.single().channelId)
            assertTrue(posted.single().extras.getString("android.text")!!.startsWith("You've been signed out."))
        } finally {
            service.stop()
        }
    }
}
