/*
 * Drives the People tab of a protected phone against an in-process AccountService. The first test
 * follows one account from sign-up through confirming, connecting the phone and inviting, sharing
 * and cancelling an invite. It then signs out, asks for a password reset and signs in again. The
 * second starts with the phone enrolled under another account, moves it to a new one, then checks
 * partners, a site request, a removal request and a lost session. Each test must assign `service`
 * first, since the @After method stops it.
 */
package nz.co.zaldator

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import nz.co.zaldator.account.*
import nz.co.zaldator.stubs.AccountService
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

/** Job 12: the People tab of a protected phone against the account-service stand-in. */
@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "w400dp-h2000dp")
@RunWith(RobolectricTestRunner::class)
class PeopleTabTest {
    /**
     * Compose effects are queued on a StandardTestDispatcher instead of running eagerly.
     */
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private lateinit var service: AccountService

    /**
     * Stops the service each test created; a test that never assigned it fails here.
     */
    @After
    fun stop() = service.stop()


    @Test
    fun signUpConnectInviteShareCancelSignOutAndSignIn() {
        service = freshPhone()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onAllNodesWithText("People").onLast().performClick()
            // Before any field is filled, the clickable "Sign in" is disabled.
            compose.onNode(hasText("Sign in") and hasClickAction()).assertIsNotEnabled()
            compose.onNodeWithText("Create an account").performClick()
            compose.onNodeWithText("Your name").performTextInput("Ann")
            compose.onNodeWithText("Email").performTextInput("ann@example.nz")
            compose.onNodeWithText("Password").performTextInput("password1")
            compose.onNodeWithText("Create account").performClick()
            compose.waitFor("Confirm your email")
            compose.tap("Send it again")
            compose.toast("Sent. Check your email.")
            // After one press of "Send it again", the service's confirmation count for the single
            // account is 1.
            assertEquals(1, service.accounts.single().confirmationsSent)

            compose.tap("Connect this phone")
            // Connecting stores the phone's token and owner in VpnRuntime and sends a first report
            // with state "stopped", since the VPN isn't running.
            compose.see("was connected", substring = true)
            val phone = service.phones.single()
            assertEquals(phone.token, VpnRuntime.phoneToken)
            assertEquals(service.accounts.single().id, VpnRuntime.phoneOwner)
            assertEquals("stopped", phone.report!!.getString("state"))

            compose.tap("Invite a partner")
            // Waits for the service to hold the invite before looking for its code on screen.
            compose.waitUntil(10_000) { service.invites.size == 1 }
            val code = service.invites.single().code
            compose.waitFor(code)
            compose.tap("Share")
            scenario.onActivity {
                // Share starts a chooser wrapping an ACTION_SEND whose text holds both the code
                // and the service's "/i/" link for it.
                val chooser = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_CHOOSER, chooser.action)
                val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
                assertEquals(Intent.ACTION_SEND, send.action)
                val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
                // Passing text as the message shows the shared text if the check fails.
                assertTrue(text, code in text && "${service.url}/i/$code" in text)
            }
            compose.onNodeWithContentDescription("Back").performClick()
            compose.see("Invites not yet used")
            compose.tap("Cancel")
            // Cancelling removes the code from the screen and closes the invite on the service.
            compose.waitUntil(10_000) { compose.onAllNodesWithText(code).fetchSemanticsNodes().isEmpty() }
            assertTrue(!service.invites.single().open)

            compose.tap("Sign out")
            compose.waitFor("Forgotten password")
            // Signing out ends the session on the service too, not only locally.
            assertTrue(service.sessions.isEmpty())
            compose.onNodeWithText("Forgotten password").performClick()
            compose.onNodeWithText("Email").performTextInput("ann@example.nz")
            compose.onNodeWithText("Send the link").performClick()
            compose.toast("If that email has an account, we've sent a reset link.")
            assertEquals(1, service.accounts.single().resetsSent)
            compose.onNodeWithText("Back to sign in").performClick()
            // A wrong password gives the mismatch message; replacing it with the right one then
            // signs in.
            compose.onNodeWithText("Password").performTextReplacement("wrong-one")
            compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
            compose.waitFor("That email and password don't match an account.")
            compose.onNodeWithText("Password").performTextReplacement("password1")
            compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
            compose.waitFor("Signed in as Ann (ann@example.nz)")
        }
    }

    @Test
    fun movePhonePartnersAskToRemoveStreakRequestsAndSignedOut() {
        service = freshPhone()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The phone is still connected to another account.
        val kid = service.call("/api/v2/signup", JSONObject().put("name", "Kid").put("email", "kid@example.nz")
            .put("password", "password1"))
        val token = service.call("/api/v2/devices/enrol", JSONObject().put("name", "old"), kid.second).first
        // Stores that enrolment's token and owner, so the app starts connected to the other
        // account.
        VpnRuntime.setPhone(token.getString("token"), kid.first.getJSONObject("me").getString("id"))
        val client = AccountClient(AccountStore(app))
        // This account and its partner are set up through AccountClient, not the UI.
        val ann = client.signUp("Ann", "ann@example.nz", "password1")
        service.partnerJoins("Bob", client.invite().code)
        // Marked as running for this test; the finally block resets it so the flag can't reach
        // later tests.
        VpnRuntime.isRunning = true
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.onAllNodesWithText("People").onLast().performClick()
                compose.tap("Move this phone here")
                // Moving the phone changes its owner to the new account.
                compose.waitUntil(10_000) { VpnRuntime.phoneOwner == ann.id }
                // With a partner on the account, a site request stays pending.
                assertEquals(Heartbeat.RequestResult.PENDING, HeartbeatWorker.requestSite("wanted.example", false))
                compose.tap("Refresh")
                // After a refresh, the tab shows the gap between flags, the waiting request and
                // the new partner.
                compose.see("1 day between the flags")
                compose.see("wanted.example")
                compose.see("Waiting", substring = true)
                compose.see("Bob is now your partner")
                compose.tap("Not responding?")
                compose.waitFor("Ask to remove Bob")
                compose.onNodeWithText("Why (optional)").performTextInput("gone quiet")
                compose.onNodeWithText("Ask").performClick()
                compose.toast("Asked. The admin will look into it.")
                val link = service.links.single()
                // The removal request is stored on the service's link with the typed reason.
                assertTrue(link.removalAsked && link.reason == "gone quiet")
                compose.see("You've asked for Bob to be removed.")

                // Dropping every session makes the stored cookie invalid; the next refresh asks to
                // sign in again and clears the cookie from AccountStore.
                service.sessions.clear()
                compose.tap("Refresh")
                compose.waitFor("Sign in again.")
                assertEquals(null, AccountStore(app).cookie)
            }
        } finally {
            VpnRuntime.isRunning = false
        }
    }
}
