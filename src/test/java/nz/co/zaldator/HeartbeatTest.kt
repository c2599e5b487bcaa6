/*
 * Runs the heartbeat's scheduling, reporting and site-request paths on a protected phone under
 * Robolectric, talking to an in-process AccountService. Each test must assign `service` first,
 * because the @After method reads that lateinit field and then resets the VpnRuntime flags the
 * tests change. The connected helper signs an account up, has a partner join through an invite and
 * enrols the phone, returning the partner's cookie. bobDoes uses that cookie to act on the service
 * as the partner. Work is checked through WorkManager's unique work names,
 * "bulwark.heartbeat.periodic" for the schedule and "bulwark.heartbeat.now" for a one-off report.
 */
package nz.co.zaldator

import android.app.Application
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import nz.co.zaldator.account.*
import nz.co.zaldator.filter.*
import nz.co.zaldator.proxy.*
import nz.co.zaldator.stubs.AccountService
import nz.co.zaldator.ui.PatrolNames
import nz.co.zaldator.vpn.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** Jobs 13, 4 and 14 on a protected phone connected to the account-service stand-in. */
@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "w400dp-h2000dp")
@RunWith(RobolectricTestRunner::class)
class HeartbeatTest {
    /**
     * Compose effects run on a StandardTestDispatcher, so coroutines launched from composition are
     * queued, not run eagerly.
     */
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    /**
     * Assigned by each test from freshPhone; stop fails with UninitializedPropertyAccessException
     * if a test never sets it.
     */
    private lateinit var service: AccountService
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * VpnRuntime is reached statically, so isRunning and mode set by one test would otherwise
     * carry into the next test in the same process.
     */
    @After
    fun stop() {
        service.stop()
        VpnRuntime.isRunning = false
        VpnRuntime.mode = FilterMode.ENFORCE
    }

    /** Ann's phone, connected, with Bob holding its PIN; returns Bob's cookie. */
    private fun connected(): String {
        // signUp must come first: invite() on the same client needs the new account's session to
        // produce the code the partner joins with.
        val client = AccountClient(AccountStore(app))
        val ann = client.signUp("Ann", "ann@example.nz", "password1")
        val bob = service.partnerJoins("Bob", client.invite().code)
        PhoneEnrolment.enrol(app, client, ann)
        // The returned value is the partner's session cookie, the only credential bobDoes needs.
        return bob
    }

    /**
     * Adds "person" as the id of the first account, the one connected() signed up, so each partner
     * action targets the phone's owner; only the reply, the pair's first part, is returned.
     */
    private fun bobDoes(path: String, bob: String, body: JSONObject) =
        service.call(path, body.put("person", service.accounts.first().id), bob).first

    /**
     * Blocks on the ListenableFuture with get(), so the list reflects WorkManager's state at the
     * moment of the call.
     */
    private fun heartbeatWork(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    @Test
    fun partnerPhoneSchedulesNothingProtectedPhoneReportsAndAppliesTheReply() {
        // As a partner's phone, launching the app must schedule no periodic heartbeat.
        service = freshPhone(role = "partner")
        ActivityScenario.launch(MainActivity::class.java).close()
        assertTrue(heartbeatWork("bulwark.heartbeat.periodic").isEmpty())
        // commit() writes synchronously, so the next launch reads the "protected" role.
        app.getSharedPreferences("bulwark.onboarding", 0).edit().putString("role", "protected").commit()
        ActivityScenario.launch(MainActivity::class.java).close()
        // single() fails on zero or duplicate entries, so exactly one periodic heartbeat exists
        // after the protected launch.
        val periodic = heartbeatWork("bulwark.heartbeat.periodic").single()
        assertEquals(NetworkType.CONNECTED, periodic.constraints.requiredNetworkType)

        val bob = connected()
        // The phone token given at enrolment is also persisted in the settings store, not only
        // held in VpnRuntime.
        assertEquals(VpnRuntime.phoneToken!!, SharedPreferencesSettingsStore(app).load().phoneToken) // kept
        bobDoes("/api/v2/people/allow/add", bob, JSONObject().put("domain", "ok.example").put("subtree", true))
        // Two requests: the first is refused at the next step and becomes blocked for everyone;
        // the second stays open and is the only pending request after the reply.
        HeartbeatWorker.requestSite("bad.example", false)
        HeartbeatWorker.requestSite("wait.example", false)
        val bad = service.requests.first { it.domain == "bad.example" }.id
        bobDoes("/api/v2/people/requests/answer", bob, JSONObject().put("id", bad).put("allow", false).put("subtree", false))
        // Asks for lookups with site detail; the reply turns sendSites on, but the report built
        // before that reply carries no site names.
        bobDoes("/api/v2/people/alerts", bob, JSONObject().put("requests", true).put("lookups", true).put("detail", "site"))
        // A manual rule with subdomains, which the report writes as "*.mine.example".
        VpnRuntime.allow(AllowRule("mine.example", true, AllowSource.MANUAL))
        // One blocked lookup in category "nsfw" gives the report a count of 1 for that category.
        VpnRuntime.log.record(QueryLogEntry(System.currentTimeMillis(), "porn.example", 1, Outcome.BLOCKED, "nsfw"))
        VpnRuntime.isRunning = true
        // Running in OBSERVE mode is what the report calls "watching".
        VpnRuntime.mode = FilterMode.OBSERVE
        // A saved name that the reply is expected to replace with an empty list.
        PatrolNames.save(app, listOf("Old"))

        HeartbeatWorker.reportSoon(app)
        val once = heartbeatWork("bulwark.heartbeat.now").single()
        // Meeting the constraints runs the one-off work; the SUCCEEDED check right after shows it
        // has finished by the time this call returns.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(once.id)
        assertEquals(WorkInfo.State.SUCCEEDED, heartbeatWork("bulwark.heartbeat.now").single().state)
        // The last heartbeat body the service stored for its only phone.
        val report = service.phones.single().report!!
        assertEquals("watching", report.getString("state"))
        assertEquals("[\"*.mine.example\"]", report.getJSONArray("localAllow").toString())
        assertEquals(1, report.getJSONObject("lookups").getJSONObject("counts").getInt("nsfw"))
        assertEquals(0, report.getJSONObject("lookups").getJSONArray("sites").length())

        assertTrue(VpnRuntime.sendSites)
        assertEquals(setOf("bad.example"), VpnRuntime.getBlockedForEveryone())
        assertTrue(VpnRuntime.engine.isBlocked("bad.example"))
        // Bob's PIN record can't be read on this build (PinGate's hidden strings), so no name stands.
        assertEquals(emptyList<String>(), PatrolNames.load(app))
        assertTrue(VpnRuntime.userRules().any { it.pattern == "ok.example" && it.source == AllowSource.SYNCED })
        assertFalse(VpnRuntime.engine.isBlocked("www.ok.example"))
        assertEquals(listOf("wait.example"), VpnRuntime.pendingRequests)
        // The counts went; the site names, not sent, stay for the report that may carry them.
        assertTrue(VpnRuntime.lookups.snapshot().counts.isEmpty())
        assertEquals(1, VpnRuntime.lookups.snapshot().sites.size)

        // reportNow runs a heartbeat on this thread and returns true on success; with sendSites
        // now on, the kept site is sent and then cleared.
        assertTrue(HeartbeatWorker.reportNow(app))
        val sites = service.phones.single().report!!.getJSONObject("lookups").getJSONArray("sites")
        assertEquals("porn.example", sites.getJSONObject(0).getString("domain"))
        assertTrue(VpnRuntime.lookups.snapshot().sites.isEmpty())
    }

    @Test
    fun askingFromSitesTheNotificationActionAndCheckNow() {
        // No role is given here, unlike the first test.
        service = freshPhone()
        val bob = connected()
        SharedPreferencesPinState(app).hashHex = "ab" // a PIN on this phone: allowing waits, so it asks
        ActivityScenario.launch(MainActivity::class.java).use {
            // onLast picks the last of the nodes showing "Sites", since more than one node carries
            // that text.
            compose.onAllNodesWithText("Sites").onLast().performClick()
            // Types into the first node showing "Site" and presses "Ask partners"; later calls
            // reuse the same field.
            fun ask(site: String) {
                compose.onAllNodesWithText("Site").onFirst().performTextReplacement(site)
                compose.onNodeWithText("Ask partners").performClick()
            }
            ask("wanted.example")
            compose.toast("Asked your partners to allow wanted.example")
            assertEquals("pending", service.requests.single().status)

            // Sends the same broadcast a notification's allow action would, with the domain as an
            // extra.
            app.sendBroadcast(Intent(AllowActionReceiver.ACTION_ALLOW).setClass(app, AllowActionReceiver::class.java)
                .putExtra(AllowActionReceiver.EXTRA_DOMAIN, "other.example"))
            // Runs the main looper's queue so the receiver's onReceive is delivered.
            shadowOf(Looper.getMainLooper()).idle()
            // Polls for up to 10 seconds until the receiver's request reaches pendingRequests.
            compose.waitUntil(10_000) { "other.example" in VpnRuntime.pendingRequests }
            assertEquals(2, service.requests.size)
            compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Check now"))
            compose.onNodeWithText("Check now").performClick()
            compose.toast("Up to date")
            // Pending requests keep the order they were asked in.
            assertEquals(listOf("wanted.example", "other.example"), VpnRuntime.pendingRequests)

            val id = service.requests.first().id
            // The partner allows the first request without subdomains; asking for the same site
            // again is then answered as already allowed.
            bobDoes("/api/v2/people/requests/answer", bob, JSONObject().put("id", id).put("allow", true).put("subtree", false))
            compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Ask partners"))
            ask("wanted.example")
            compose.toast("wanted.example is already allowed. It will work shortly.")

            // With the only partner gone, the same ask is answered by allowing at once, and a user
            // rule for the site appears on the phone.
            bobDoes("/api/v2/people/leave", bob, JSONObject())
            ask("free.example")
            compose.toast("Allowed free.example")
            assertTrue(VpnRuntime.userRules().any { it.pattern == "free.example" })

            // With the service stopped the post fails, requestSite yields null, and the screen
            // shows the connection message.
            service.stop()
            ask("late.example")
            compose.toast("Couldn't reach the service. Try again with a connection.")
        }
    }

    @Test
    fun deviceAdminEnableIntentAndItsStateOnHomeAndInTheReport() {
        service = freshPhone()
        connected()
        val admin = BulwarkAdminReceiver.component(app)
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        // Robolectric doesn't act on the admin request, so the test marks the admin active in the
        // shadow DevicePolicyManager and calls onReceive with the enable broadcast itself.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Turn on").performScrollTo().performClick()
            scenario.onActivity {
                // The button's result is the next activity the shadow recorded, an
                // ACTION_ADD_DEVICE_ADMIN intent naming this app's admin component.
                val asked = shadowOf(it).nextStartedActivity
                assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.action)
                assertEquals(admin, asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
            }
            shadowOf(dpm).setActiveAdmin(admin)
            BulwarkAdminReceiver().onReceive(app, Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
            assertTrue(VpnRuntime.adminActive)
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Tamper guard is off").fetchSemanticsNodes().isEmpty() }
            // The heartbeat after enabling reports uninstallProtection as true.
            assertTrue(HeartbeatWorker.reportNow(app))
            assertTrue(service.phones.single().report!!.getBoolean("uninstallProtection"))

            dpm.removeActiveAdmin(admin)
            // Disabling goes the same way: remove the admin from the shadow, then deliver the
            // disable broadcast by hand.
            BulwarkAdminReceiver().onReceive(app, Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin))
            assertFalse(VpnRuntime.adminActive)
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Tamper guard is off").fetchSemanticsNodes().isNotEmpty() }
            assertTrue(HeartbeatWorker.reportNow(app))
            val report = service.phones.single().report!!
            assertFalse(report.getBoolean("uninstallProtection"))
            // The off time travels as a number equal to VpnRuntime.adminDisabledAtMillis, not JSON
            // null, and the service logs an "admin-off" event.
            assertEquals(VpnRuntime.adminDisabledAtMillis, report.getLong("uninstallProtectionOffAt"))
            assertTrue(service.events.any { it.kind == "admin-off" })
        }
    }
}
