/*
 * Drives MainActivity under Robolectric with ScreenDriver's helpers, one test per job: role choice
 * and scheduled work, onboarding permissions and VPN consent, Home's state and buttons, allowing
 * and blocking sites, Settings persistence, and the advanced page. Each test starts from
 * freshPhone's reset runtime and acts through taps and typing. Where a running service would
 * change VpnRuntime, the test writes to it directly. Results are checked through toasts, started
 * intents and VpnRuntime fields. restart() unbinds the runtime, so the relaunched activity proves
 * what was written to storage. The tall screen qualifier keeps every row composed, so nodes are
 * found without scrolling.
 */
package nz.co.zaldator

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import nz.co.zaldator.proxy.FilterMode
import nz.co.zaldator.proxy.Outcome
import nz.co.zaldator.proxy.QueryLogEntry
import nz.co.zaldator.ui.PatrolNames
import nz.co.zaldator.stubs.ListHost
import nz.co.zaldator.vpn.BlockerVpnService
import nz.co.zaldator.vpn.BulwarkAdminReceiver
import nz.co.zaldator.vpn.VpnRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** Jobs 1, 2 and 5-8, each driven from MainActivity by tapping its screens. A tall screen keeps every row composed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class ScreensTest : ScreenDriver() {
    // Coroutines resume on the test's main thread, as on Android's main thread (toasts need a looper).
    @get:Rule
    override val compose = createEmptyComposeRule(effectContext = kotlinx.coroutines.test.StandardTestDispatcher())
    @Test
    fun job1_roleChoiceIsStoredAndSwitchingSeatReturnsToWelcome() {
        // The test launches directly instead of through launch(), so no role or onboarded flag is
        // stored and the welcome choice appears.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        val work = WorkManager.getInstance(app)
        // Choosing the partner seat must schedule neither of the two periodic unique works.
        tap("I'm someone's partner")
        shown("I'm the person being looked after")
        assertTrue(work.getWorkInfosForUniqueWork("bulwark.lists.periodic").get().isEmpty())
        assertTrue(work.getWorkInfosForUniqueWork("bulwark.heartbeat.periodic").get().isEmpty())
        restart()
        // The partner seat survives restart. Switching seat from it returns to the welcome
        // question.
        tap("I'm the person being looked after")
        shown("Who is this phone for?")
        tap("Protect this phone")
        shown("Two Flags keeps adult content off this phone", sub = true)
        // Choosing to protect this phone enqueues exactly one entry for each periodic work name.
        assertEquals(1, work.getWorkInfosForUniqueWork("bulwark.lists.periodic").get().size)
        assertEquals(1, work.getWorkInfosForUniqueWork("bulwark.heartbeat.periodic").get().size)
        restart()
        // Onboarding is still shown after restart, because it was never finished.
        shown("Two Flags keeps adult content off this phone", sub = true)
    }

    @Test
    fun job2_onboardingAsksPermissionsHoldsNextOnVpnAndFinishes() {
        launch(onboarded = false)
        tap("Next")
        tap("Allow notifications")
        val perm = android.Manifest.permission.POST_NOTIFICATIONS
        // Robolectric shows no dialog. The test reads the recorded request, grants the permission
        // and delivers the result itself.
        val asked = shadowOf(activity()).lastRequestedPermission
        assertTrue(perm in asked.requestedPermissions)
        shadowOf(app).grantPermissions(perm)
        activity().onRequestPermissionsResult(asked.requestCode, arrayOf(perm), intArrayOf(PackageManager.PERMISSION_GRANTED))
        shown("Notifications are on")
        tap("Next")
        // Next stays disabled on the VPN step until consent succeeds.
        text("Next").assertIsNotEnabled()
        tap("Allow")
        // Cancelled consent shows the explanation, keeps Next disabled and starts no service.
        answerConsent(Activity.RESULT_CANCELED)
        shown("Android didn't ask", sub = true)
        text("Next").assertIsNotEnabled()
        assertNull(startedService())
        tap("Open VPN settings")
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(activity()).nextStartedActivity.action)
        tap("Allow")
        // Granted consent starts BlockerVpnService and marks the step done.
        answerConsent(Activity.RESULT_OK)
        assertEquals(BlockerVpnService::class.java.name, startedService()!!.component!!.className)
        shown("Done")
        tap("Next") // the lists step may be passed; its download belongs to the lists issue
        shown("Get the block lists")
        tap("Next"); tap("Back"); shown("Get the block lists"); tap("Next"); tap("Next")
        shown("Four things only you can do")
        tap("Finish")
        shown("Put up")
        // After Finish, a restart lands on Home instead of onboarding.
        restart()
        shown("Not protected")
        gone("Finish")
    }

    @Test
    fun job5_homeShowsStateAndLeadsOn() {
        // The saved patrol name is what makes "Ana on patrol" tappable at the end.
        PatrolNames.save(app, listOf("Ana"))
        launch()
        shown("Not protected"); shown("Flags down. Nothing is blocked.")
        tap("Go to Sites")
        shown("No lists loaded", sub = true)
        nav("Home")
        tap("Put up")
        answerConsent(Activity.RESULT_OK)
        assertEquals(BlockerVpnService::class.java.name, startedService()!!.component!!.className)
        VpnRuntime.isRunning = true // as the started service does once its tunnel is up
        // Loading a category removes the "No block lists loaded" warning once the poll runs.
        categories()
        poll()
        shown("Protected"); shown("You're between the flags."); gone("No block lists loaded")
        VpnRuntime.mode = FilterMode.OBSERVE
        poll()
        shown("Watching only"); shown("Half-mast: watching, not blocking.")
        tap("Leave watch-only")
        // The mode is written at once, but the label changes only after the next poll.
        assertEquals(FilterMode.ENFORCE, VpnRuntime.mode)
        poll()
        shown("Protected")
        tap("Take down")
        // This test stores no PIN, so Take down starts the service with ACTION_STOP without
        // asking.
        assertEquals(BlockerVpnService.ACTION_STOP, startedService()!!.action)
        tap("Turn on")
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity()).nextStartedActivity.action)
        // This marks the admin active in the shadow DevicePolicyManager. The poll then hides the
        // tamper-guard warning.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(BulwarkAdminReceiver.component(app))
        poll()
        gone("Tamper guard is off")
        tap("Ana on patrol")
        shown("Password")
    }

    @Test
    fun job6_sitesAllowsRemovesAndBlocks() {
        launch()
        nav("Sites")
        field(0).performTextInput("not a domain!")
        allow()
        assertEquals("Not a usable domain", toast())
        field(0).performTextClearance(); field(0).performTextInput("https://Example.COM/path")
        allow()
        assertEquals("Allowed example.com", toast())
        field(0).performTextClearance(); field(0).performTextInput("cdn.example.org")
        // onNode needs exactly one match. Here it is the subdomain switch, set before allowing,
        // which makes the row read "and its subdomains".
        compose.onNode(isToggleable()).performClick(); allow()
        assertEquals("Allowed cdn.example.org", toast())
        shown("and its subdomains")
        // A blocked lookup is recorded in the "nsfw" category, which the screen names "Adult
        // content". Allow[1] is that log row's button, because [0] belongs to the add field.
        VpnRuntime.log.record(QueryLogEntry(System.currentTimeMillis(), "bad.example.net", 1, Outcome.BLOCKED, "nsfw"))
        poll()
        shown("Adult content · just now")
        compose.onAllNodesWithText("Allow")[1].performClick()
        assertEquals("Allowed bad.example.net", toast())
        // field(1) is the block input. A block needs the confirm dialog, and it is recorded in
        // reportedSites.
        field(1).performTextInput("spam.example")
        tap("Block it")
        tap("Block") // the "Block spam.example?" dialog
        assertEquals("Blocked spam.example", toast())
        assertTrue("spam.example" in VpnRuntime.reportedSites)
        tap("Block it")
        assertEquals("spam.example is already blocked here", toast())
        // Pending requests show after waitForIdle, with no poll.
        VpnRuntime.pendingRequests = listOf("wanted.example")
        compose.waitForIdle()
        shown("wanted.example")
        tap("Check now")
        // No service answers under test, so Check now ends in the failure toast.
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Couldn't reach the service" }
        restart()
        nav("Sites")
        shown("example.com"); shown("cdn.example.org")
        compose.onAllNodesWithText("Remove")[0].performClick()
        gone("example.com")
        // Rules survive restart, and the remaining ones keep the order they were added in.
        assertEquals(listOf("cdn.example.org", "bad.example.net"), VpnRuntime.userRules().map { it.pattern })
    }

    @Test
    fun job7_settingsChangesShowAtOnceAndSurviveRestart() {
        // A null prepare result means Put up starts the service without a consent dialog.
        ShadowVpnService.setPrepareResult(null) // consent already given
        launch()
        categories() // after launch: the runtime has bound this phone's own (empty) settings
        nav("Settings")
        // The category bound after launch holds two domains.
        shown("2 sites")
        switch("Adult content").assertIsOn().performClick().assertIsOff()
        tap("Strict")
        assertTrue(VpnRuntime.safeSearch.youTubeStrict)
        tap("Off")
        assertFalse(VpnRuntime.safeSearch.youTubeRestricted)
        switch("Safe search").performClick().assertIsOff() // after YouTube: a level choice turns it on
        // An empty name saves as "phone". " Kitchen " is stored trimmed, as shown after restart.
        field(0).performTextClearance(); tap("Save")
        assertEquals("phone", VpnRuntime.deviceName)
        field(0).performTextClearance(); field(0).performTextInput(" Kitchen "); tap("Save")
        assertEquals("Saved", toast())
        tap("Turn on")
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity()).nextStartedActivity.action)
        tap("Put up")
        assertEquals(BlockerVpnService::class.java.name, startedService()!!.component!!.className)
        restart()
        nav("Settings")
        switch("Adult content").assertIsOff()
        switch("Safe search").assertIsOff()
        compose.onNode(hasText("Kitchen") and hasSetTextAction()).assertExists()
        // Save stays disabled while the field matches the stored value.
        text("Save").assertIsNotEnabled()
        tap("Open")
        shown("Watch-only")
    }

    @Test
    fun job8_advancedSettingsCountersAndReset() {
        launch()
        VpnRuntime.engine.decide("a.example"); VpnRuntime.engine.decide("c.example")
        categories() // after launch: the runtime has bound this phone's own (empty) settings
        nav("Settings"); tap("Open")
        gone("Escape") // a release build offers no reset
        shown("Lookups"); shown("List entries"); shown("Not running."); shown("Not in use.")
        switch("Watch-only").performClick().assertIsOn()
        assertEquals(FilterMode.OBSERVE, VpnRuntime.mode)
        // Three updates against the local list host: the first loads, the second finds nothing
        // new, and after the file is deleted the 404 is reported by category.
        ListHost.start().use { host -> // each outcome of Update now is a toast
            tap("Update now"); compose.waitUntil(10_000) { toast() == "Lists updated" }
            tap("Update now"); compose.waitUntil(10_000) { toast() == "Already up to date" }
            host.file("nsfw-onlydomains.txt").delete()
            tap("Update now"); compose.waitUntil(10_000) { toast() == "Could not update nsfw (HTTP 404)" }
        }
        compose.onAllNodesWithText("Open")[0].performClick()
        shown("Lookup log")
        compose.onNodeWithContentDescription("Back").performClick()
        field(0).performTextInput("https://127.0.0.1:8443/dns-query")
        // A DoH endpoint change waits for the next filtering restart. The service URL is saved
        // without its trailing slash.
        compose.onAllNodesWithText("Save")[0].performClick()
        assertEquals("Applies next time filtering restarts", toast())
        field(1).performTextInput("http://127.0.0.1:9/")
        compose.onAllNodesWithText("Save")[1].performClick()
        assertEquals("http://127.0.0.1:9", VpnRuntime.serverUrl)
        restart()
        // The endpoint and watch-only mode both survive restart.
        assertEquals("https://127.0.0.1:8443/dns-query", VpnRuntime.dohEndpoint)
        assertEquals(FilterMode.OBSERVE, VpnRuntime.mode)
        scenario.close()
        // Marking the app debuggable before relaunch brings out the Escape reset that the release
        // build hides.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        scenario = ActivityScenario.launch(MainActivity::class.java)
        nav("Settings"); tap("Open")
        tap("Escape")
        // Escape stops the service, returns the mode to ENFORCE and clears the DoH endpoint.
        assertEquals("Everything switched off", toast())
        assertEquals(BlockerVpnService.ACTION_STOP, startedService()!!.action)
        assertEquals(FilterMode.ENFORCE, VpnRuntime.mode)
        assertNull(VpnRuntime.dohEndpoint)
    }
}
