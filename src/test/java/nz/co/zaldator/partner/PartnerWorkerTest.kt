package nz.co.zaldator.partner

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import nz.co.zaldator.account.AccountStore
import nz.co.zaldator.vpn.VpnRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 17's cursor rules: when PartnerWorker touches the network, the cursor and notifications. */
@RunWith(RobolectricTestRunner::class)
class PartnerWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = AccountStore(app)
    private val posted get() = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications

    private fun run(): ListenableWorker.Result =
        TestListenableWorkerBuilder.from(app, PartnerWorker::class.java).build().startWork().get()

    @Test
    fun signedOutSkipsTheNetworkAndAFailureKeepsTheCursor() {
        // Nothing listens on this loopback port: any call would fail.
        VpnRuntime.serverUrl = "http://127.0.0.1:1"
        assertEquals(ListenableWorker.Result.success(), run())

        store.cookie = "bw_user=" + "ab".repeat(32)
        store.feedCursor = 7
        assertEquals(ListenableWorker.Result.retry(), run())
        assertEquals(7L, store.feedCursor)
        assertTrue(posted.isEmpty())
    }
}
