/*
 * Robolectric UI tests that drive MainActivity's partner screens through Compose semantics,
 * against a fresh AccountService that is started before each test and stopped after it. One test
 * walks the whole partner account life: sign up, join a Ward with an invite code, set a PIN,
 * refresh, switch seat, sign out, reset the password and sign back in. Along the way it checks
 * that the unique bulwark.partner work is enqueued only while signed in. The other test seeds the
 * partnership and site requests through AccountClient and Ward before launch, then works the
 * person screen. The private helpers at the end wait up to five seconds for each node.
 */
package nz.co.zaldator.partner

import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.Dispatchers
import nz.co.zaldator.MainActivity
import nz.co.zaldator.filter.SyncedAllowList
import nz.co.zaldator.account.AccountClient
import nz.co.zaldator.account.AccountStore
import nz.co.zaldator.stubs.AccountService
import nz.co.zaldator.toast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 15 and 16: the partner phone's screens, from Welcome, against the account-service stand-in. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PartnerScreenTest {
    /**
     * The rule is empty because each test launches MainActivity itself with ActivityScenario. The
     * rule only finds and drives the Compose nodes, with effects run on Dispatchers.Main.
     */
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var service: AccountService

    @Before fun setUp() {
        // Initialised before anything schedules work, so the app and workScheduled() both use the
        // test WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // startService also binds VpnRuntime settings and points its server URL at this service's
        // random loopback port.
        service = startService(app)
    }

    @After fun tearDown() = service.stop()

    /**
     * True only when some work under the unique name is ENQUEUED. Cancelled or absent work gives
     * false.
     */
    private fun workScheduled() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("bulwark.partner").get().any { it.state == WorkInfo.State.ENQUEUED }

    @Test
    fun partnerSignsUpJoinsWithAnInviteAndSignsOut() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("I'm someone's partner").performScrollTo().performClick()
            compose.field("Your name").performTextInput("Sam")
            compose.field("Email").performTextInput("sam@partner.test")
            compose.field("Password").performTextInput("password1")
            compose.button("Create account")
            // A new partner lands on an empty list, matched by substring.
            compose.see("Nobody yet", substring = true)
            assertTrue(workScheduled())

            // Pat is created after Sam's sign-up. The "ok" heartbeat makes Pat show as Protecting.
            val pat = Ward(app, "Pat").apply { heartbeat("ok") }
            compose.button("Look after someone else")
            compose.field("Code").performTextInput("ZZZZ-ZZZZ")
            compose.button("Join")
            // The expected error is taken from the client's own call with the same bad code, so
            // the message isn't written out twice. The !! fails the test if that call doesn't
            // throw.
            compose.see(runCatching { pat.client.inviteFrom("ZZZZ-ZZZZ") }.exceptionOrNull()!!.message!!)
            // Replacement clears the rejected code. Input would append to it.
            compose.field("Code").performTextReplacement(pat.invite())
            compose.button("Join")
            compose.see("Look after Pat")
            compose.field("Your PIN for Pat").performTextInput("1234")
            compose.field("Same PIN again").performTextInput("1235")
            // Mismatched PINs must leave Set PIN disabled.
            compose.onNode(hasText("Set PIN") and hasClickAction()).assertIsNotEnabled()
            compose.field("Same PIN again").performTextReplacement("1234")
            compose.button("Set PIN")
            compose.toast("You now look after Pat")
            compose.see("You look after them - Protecting")

            pat.heartbeat("watching")
            compose.button("Refresh")
            compose.see("You look after them - Watch-only: blocking nothing")

            compose.button("Switch seat")
            // Still signed in, so choosing the partner seat again goes straight to the people
            // list.
            compose.onNodeWithText("I'm someone's partner").performScrollTo().performClick()
            compose.see("Pat")

            compose.button("Sign out")
            compose.see("I already have an account")
            // Signing out must cancel the partner work and clear the stored session.
            assertFalse(workScheduled())
            assertFalse(AccountStore(app).signedIn)

            compose.button("I already have an account")
            compose.button("Forgotten password")
            compose.field("Email").performTextInput("sam@partner.test")
            compose.button("Send the link")
            // The service gives this same message whether or not the email has an account.
            compose.toast("If that email has an account, we've sent a reset link.")
            compose.button("Back to sign in")
            // Only the password is typed: the sign-in form is expected to keep the email entered
            // on the reset form.
            compose.field("Password").performTextInput("password1")
            compose.button("Sign in")
            compose.see("Pat")
            assertTrue(workScheduled())
        }
    }

    @Test
    fun personScreenShowsRequestsAndManagesSitesAndAlerts() {
        // Seeded through the app's own AccountStore, so the launched activity starts signed in as
        // Sam. Accepting with a PIN means Pat's two asks below stay pending instead of being
        // unlocked.
        val sam = AccountClient(AccountStore(app)).apply { signUp("Sam", "sam@partner.test", "password1") }
        val pat = Ward(app, "Pat").apply { heartbeat("ok") }
        sam.acceptInvite(pat.invite(), "1234")
        pat.ask("school.example")
        pat.ask("maps.example")

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("I'm someone's partner").performScrollTo().performClick()
            compose.see("Pat")
            compose.button("Pat")
            compose.see("Asking to be allowed (2)")
            compose.see("Pat's phone")
            compose.see("Protecting")
            compose.see("You're Pat's only partner.")
            // This history line comes from the event the service raises when the invite is
            // accepted.
            compose.see("Sam is now your partner")

            compose.field("Add a protected site").performTextInput("news.example")
            compose.button("Add site")
            // A site added here is expected to be listed with a *. prefix, covering its
            // subdomains.
            compose.see("*.news.example")
            compose.button("Remove")
            compose.gone("*.news.example")

            val patId = pat.client.me().id
            compose.click(isToggleable() and hasAnySibling(hasText("Sites they ask for")))
            // The toggle turns Sam's request alerts for Pat off. The wait polls the service until
            // the change lands, letting Compose go idle between polls.
            compose.waitUntil(5_000) { compose.waitForIdle(); !sam.person(patId).alerts.requests }

            compose.button("Four things to know, so nothing surprises you")
            compose.see("Other phones, tablets and computers", substring = true)

            // This toggle beside school.example is what makes the allowed rule include subdomains,
            // as the check at 256 shows.
            compose.click(isToggleable() and hasAnySibling(hasText("school.example")))
            compose.click(hasText("Allow") and hasClickAction() and hasAnySibling(hasText("school.example")))
            compose.see("Asking to be allowed (1)")
            compose.button("Decline")
            compose.gone("maps.example")
            // Pat's heartbeat reply carries the allow list the partner decided. After one Allow
            // and one Decline it holds only school.example.
            val rules = SyncedAllowList.parse(pat.heartbeat("ok")!!)!!.rules
            assertEquals(listOf("school.example" to true), rules.map { it.pattern to it.includeSubdomains })

            compose.button("Change")
            compose.field("New PIN").performTextInput("5678")
            compose.field("Same PIN again").performTextInput("5679")
            compose.button("Set PIN on that phone")
            // A mismatch here is reported by text, not by a disabled button as at 187.
            compose.see("The two PINs don't match.")
            compose.field("Same PIN again").performTextReplacement("5678")
            compose.button("Set PIN on that phone")
            compose.toast("PIN changed. Pat's phone picks it up within 15 minutes.")

            // Back returns from the person screen to the people list.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.see("The people you look after")
            compose.button("Pat")
            compose.button("Stop being Pat's partner")
            compose.button("Stop")
            compose.toast("No longer Pat's partner")
            // Leaving Pat's partnership empties the list again.
            compose.see("Nobody yet", substring = true)
        }
    }

}

/** Waits for the index-th match, scrolling the page's list to it (a lazy list composes what shows). */
private fun ComposeTestRule.find(matcher: SemanticsMatcher, index: Int = 0) = waitUntil(5_000) {
    // A page may have no scrollable list, or the match may not be in it yet. The failure is
    // swallowed and the scroll retried on each poll.
    runCatching { onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher) }
    // With index n, this waits until more than n nodes match.
    onAllNodes(matcher).fetchSemanticsNodes().size > index
}

private fun ComposeTestRule.see(text: String, substring: Boolean = false) = find(hasText(text, substring))

private fun ComposeTestRule.gone(text: String, substring: Boolean = false) =
    waitUntil(5_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

/**
 * Needs an editable node carrying the label. onNode then fails if more than one matches.
 */
private fun ComposeTestRule.field(label: String) =
    (hasSetTextAction() and hasText(label)).let { find(it); onNode(it) }

/** Clicks the index-th match once it is enabled (a service call running disables the controls). */
private fun ComposeTestRule.click(matcher: SemanticsMatcher, index: Int = 0) {
    // The index counts only enabled matches, so a disabled copy of the same control is skipped.
    val ready = matcher and isEnabled()
    find(ready, index)
    onAllNodes(ready)[index].performClick()
}

/**
 * The node must be clickable and carry exactly this text.
 */
private fun ComposeTestRule.button(text: String) = click(hasText(text) and hasClickAction())
