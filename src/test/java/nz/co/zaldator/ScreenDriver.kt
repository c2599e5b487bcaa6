package nz.co.zaldator

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import nz.co.zaldator.filter.BlockCategoryBuilder
import nz.co.zaldator.filter.BlocklistStore
import nz.co.zaldator.vpn.VpnRuntime
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Before
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Drives MainActivity as a person would: launch, tap, type, restart. Shared by the screen tests. */
abstract class ScreenDriver {
    abstract val compose: ComposeTestRule

    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    protected lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun freshPhone() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // VpnRuntime lives as long as the JVM; a new process would bind it afresh from storage.
        unbindRuntime()
        VpnRuntime.isRunning = false
        VpnRuntime.pendingRequests = emptyList()
        VpnRuntime.setBlocklists(BlocklistStore.EMPTY)
        VpnRuntime.log.clear()
    }

    @After
    fun close() { if (::scenario.isInitialized) scenario.close() }

    protected fun launch(onboarded: Boolean = true) {
        app.getSharedPreferences("bulwark.onboarding", Context.MODE_PRIVATE).edit()
            .putString("role", "protected").putBoolean("onboarded", onboarded).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Closes the app and starts it as a new process would: the runtime binds again from storage. */
    protected fun restart() {
        scenario.close()
        unbindRuntime()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    protected fun activity(): MainActivity { var a: MainActivity? = null; scenario.onActivity { a = it }; return a!! }
    protected fun text(t: String, sub: Boolean = false) = compose.onNodeWithText(t, substring = sub)
    protected fun tap(t: String) = text(t).performClick()
    protected fun nav(t: String) = compose.onNode(hasText(t) and isSelectable()).performClick()
    protected fun allow() = compose.onAllNodesWithText("Allow")[0].performClick()
    protected fun shown(t: String, sub: Boolean = false) = text(t, sub).assertExists()
    protected fun gone(t: String) = text(t).assertDoesNotExist()
    protected fun toast(): String? { compose.waitForIdle(); return ShadowToast.getTextOfLatestToast() }
    protected fun field(i: Int): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction())[i]
    protected fun switch(title: String) =
        compose.onNode(isToggleable() and hasText(title, substring = true), useUnmergedTree = false)
    /** Lets the screen's once-a-second poll pick up what the runtime changed behind it (on the test clock or the main looper). */
    protected fun poll() {
        compose.mainClock.advanceTimeBy(1_100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100))
        compose.waitForIdle()
    }

    /** Answers the system dialog the activity last started for a result (VPN consent). */
    protected fun answerConsent(code: Int) {
        val shadow = shadowOf(activity())
        val asked = shadow.nextStartedActivityForResult
        assertNotNull("the VPN consent was asked for", asked)
        shadow.receiveResult(asked.intent, code, null)
        compose.waitForIdle()
    }

    protected fun startedService(): Intent? = shadowOf(app).nextStartedService

    protected fun categories() = VpnRuntime.setBlocklists(
        BlocklistStore(listOf(BlockCategoryBuilder(1, "nsfw").addAll(listOf("a.example", "b.example")).build()))
    )

}

/** VpnRuntime outlives each test in the JVM: forget its store, so the next bind reads afresh as a new process would. */
internal fun unbindRuntime() =
    VpnRuntime::class.java.getDeclaredField("store").run { isAccessible = true; set(null, null) }
