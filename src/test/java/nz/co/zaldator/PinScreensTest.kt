package nz.co.zaldator

import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.Dispatchers
import nz.co.zaldator.filter.PinGate
import nz.co.zaldator.vpn.SharedPreferencesPinState
import nz.co.zaldator.vpn.VpnRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 10 from the screens: what loosens filtering waits for the PIN; what tightens it doesn't. */
// Default screen size: a text field in a dialog hangs Compose's idling under a size qualifier
// (robolectric#8460). Effects on the main looper, so the PinPrompt's check completes and what
// follows it (a toast) runs on the main thread, as on a phone.
@RunWith(RobolectricTestRunner::class)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class PinScreensTest : ScreenDriver() {
    @get:Rule
    override val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)
    private fun reach(m: SemanticsMatcher): SemanticsNodeInteraction {
        compose.onNode(hasScrollAction()).performScrollToNode(m)
        return compose.onNode(m)
    }
    private fun asks(t: String, sub: Boolean = false) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty() }
    private fun sw(title: String) = reach(isToggleable() and hasText(title, substring = true))
    private fun pick(t: String) = reach(hasText(t) and hasClickAction()).press()
    // Clicks through the node's own action, wherever it sits on the small default screen.
    private fun SemanticsNodeInteraction.press() = performSemanticsAction(SemanticsActions.OnClick)
    private fun type(label: String, value: String) = reach(hasSetTextAction() and hasText(label)).performTextInput(value)
    private fun save() = compose.onNode(hasText("Save") and isEnabled()).press()
    private fun unlock(pin: String = "2468") {
        compose.onNode(hasSetTextAction() and hasText("PIN")).performTextInput(pin)
        tap("Unlock")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Enter your PIN").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun job10_looseningWaitsForThePinAndTighteningDoesNot() {
        // A PIN as this build stores it: salt and legacy hash in the phone's PIN state.
        SharedPreferencesPinState(app).apply {
            saltHex = "01020304"; hashHex = PinGate.legacyHash("2468", byteArrayOf(1, 2, 3, 4))
        }
        launch()
        categories() // after launch: the runtime has bound this phone's own (empty) settings
        nav("Settings")
        sw("Adult content").press()
        asks("This turns off the \"Adult content\" list.")
        tap("Cancel")
        sw("Adult content").assertIsOn().press(); unlock()
        sw("Adult content").assertIsOff().press().assertIsOn() // tightening: at once
        sw("Safe search").press(); asks("This turns safe search off."); unlock()
        sw("Safe search").assertIsOff().press().assertIsOn()
        pick("Off"); asks("This turns YouTube's Restricted Mode off", sub = true); unlock()
        assertFalse(VpnRuntime.safeSearch.youTubeRestricted)
        pick("Strict") // tightening: at once
        assertTrue(VpnRuntime.safeSearch.youTubeStrict)
        pick("Standard"); asks("This loosens YouTube filtering."); tap("Cancel")
        assertTrue(VpnRuntime.safeSearch.youTubeStrict)
        pick("Open")
        sw("Watch-only").press(); asks("Watch-only records what would be blocked", sub = true); unlock()
        sw("Watch-only").assertIsOn()
        type("DNS-over-HTTPS endpoint", "https://127.0.0.1:8443/dns-query"); save()
        asks("This changes where unblocked lookups are sent."); unlock()
        assertEquals("https://127.0.0.1:8443/dns-query", VpnRuntime.dohEndpoint)
        type("Service URL", "http://127.0.0.1:9"); save()
        asks("This changes the service that holds the PIN."); unlock()
        assertEquals("http://127.0.0.1:9", VpnRuntime.serverUrl)
        nav("Sites")
        field(0).performTextInput("example.com"); allow()
        asks("Partner: your PIN lets example.com through on this phone now."); unlock()
        assertEquals(listOf("example.com"), VpnRuntime.userRules().map { it.pattern })
        VpnRuntime.isRunning = true
        nav("Home"); poll()
        reach(hasText("Take down")).press()
        asks("This takes the flags down", sub = true); tap("Cancel")
        assertNull(startedService())
        // A stored hash this build can't reproduce (its hex format is hidden, so every hash it
        // makes is ""): every PIN is wrong, and the gate counts them into a lockout.
        SharedPreferencesPinState(app).hashHex = "ab".repeat(32)
        text("Take down").press()
        for (message in listOf("Wrong PIN.", "Wrong PIN.", "Wrong PIN. Try again in 30 seconds.",
                "Too many wrong attempts. Try again in 30 seconds.")) {
            compose.onNode(hasSetTextAction() and hasText("PIN")).performTextInput("1111")
            tap("Unlock")
            compose.waitUntil(5_000) { compose.onAllNodesWithText(message).fetchSemanticsNodes().isNotEmpty() }
        }
        assertEquals(3, SharedPreferencesPinState(app).failedAttempts)
        tap("Cancel")
        assertNull(startedService())
    }
}
