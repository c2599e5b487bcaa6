package nz.co.zaldator

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import nz.co.zaldator.account.*
import nz.co.zaldator.filter.*
import nz.co.zaldator.proxy.*
import nz.co.zaldator.vpn.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the heartbeat and AccountClient rest on: reply parsing and applying, errors, id and code checks. */
@RunWith(RobolectricTestRunner::class)
class ServiceRulesTest {
    /**
     * One application context is shared by all tests. It is the context the stores, the worker and
     * enrolment read their preferences from.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun phoneReplyAndSyncedAllowListParsing() {
        // A reply without a "locked" field is rejected as a whole, even when "sendSites" and
        // "blocked" are present.
        assertNull(PhoneReply.parse("""{"sendSites":true,"blocked":[]}"""))
        // "Bad.Example" is dropped, not lowercased, so only the two lowercase names survive into
        // blockedForEveryone.
        val reply = PhoneReply.parse("""{"locked":false,"blocked":["a.example","Bad.Example","b-c.example"]}""")!!
        assertEquals(setOf("a.example", "b-c.example"), reply.blockedForEveryone)
        // With no "sendSites" field, sendSites reads as false.
        assertFalse(reply.sendSites)
        // A missing "blocked" list gives null, which the next assertion sets apart from an empty
        // list giving an empty set.
        assertNull(PhoneReply.parse("""{"locked":true}""")!!.blockedForEveryone)
        assertEquals(emptySet<String>(), PhoneReply.parse("""{"locked":true,"blocked":[]}""")!!.blockedForEveryone)

        // Without an "allow" list, the whole synced reply is rejected even though "pending" is
        // present.
        assertNull(SyncedAllowList.parse("""{"locked":true,"pending":["x.example"]}"""))
        val synced = SyncedAllowList.parse(
            """{"allow":[{"domain":"a.example","subtree":true},{"subtree":false,"domain":"b.example"},""" +
                """{"domain":"a.example","subtree":false},{"domain":"not a site","subtree":false}],"pending":["x.example"]}""",
        )!!
        // Of the four entries only the first a.example rule is kept, with source SYNCED and the
        // note "approved for you". The b.example entry, the later a.example entry and the non-site
        // name are all left out.
        assertEquals(listOf(AllowRule("a.example", true, AllowSource.SYNCED, "approved for you")), synced.rules)
        assertEquals(listOf("x.example"), synced.pending)
    }

    @Test
    fun reportNowCommitsOnlyWhatTheServiceTookAndAppliesAnOpenReply() {
        val service = freshPhone()
        try {
            // Before enrolment there is nothing to report with, so reportNow returns false.
            assertFalse(HeartbeatWorker.reportNow(app)) // not enrolled
            val client = AccountClient(AccountStore(app))
            val ann = client.signUp("Ann", "ann@example.nz", "password1")
            // Puts one blocked nsfw lookup into the tally, so it can be checked for being kept or
            // cleared later.
            VpnRuntime.log.record(QueryLogEntry(System.currentTimeMillis(), "porn.example", 1, Outcome.BLOCKED, "nsfw"))
            VpnRuntime.setPhone("0".repeat(64), ann.id) // a key the service never gave
            // The service refuses this phone. The report fails, requestSite gives null, and the
            // nsfw count of 1 is still in the tally, so a refused report commits nothing.
            assertFalse(HeartbeatWorker.reportNow(app))
            assertNull(HeartbeatWorker.requestSite("x.example", false))
            assertEquals(1, VpnRuntime.lookups.snapshot().counts["nsfw"])

            VpnRuntime.setBlockedForEveryone(setOf("old.example"))
            // Enrolment ends in a report the service accepts. The tally is cleared, and the open
            // reply's empty list replaces old.example.
            PhoneEnrolment.enrol(app, client, ann) // no partner holds a PIN: the reply is open
            assertTrue(VpnRuntime.lookups.snapshot().counts.isEmpty())
            assertEquals(emptySet<String>(), VpnRuntime.getBlockedForEveryone())
            // After the open reply, the gate sees partner PINs but none set up on this phone.
            val gate = PinGate(SharedPreferencesPinState(app))
            assertTrue(gate.hasPartnerPins && !gate.isConfigured)
        } finally {
            service.stop()
        }
    }

    @Test
    fun accountClientErrorsSignedOutAndIdAndCodeChecks() {
        val service = freshPhone()
        val store = AccountStore(app)
        val client = AccountClient(store)
        try {
            client.signUp("Ann", "ann@example.nz", "password1")
            val code = client.invite().code
            // signOut clears the stored cookie, and the next steps run signed out.
            client.signOut()
            assertNull(store.cookie)
            val wrong = assertThrows(AccountClient.ServiceError::class.java) { client.signIn("ann@example.nz", "nope") }
            // A wrong password is a ServiceError carrying 401 and a readable message, not
            // SignedOut.
            assertFalse(wrong is AccountClient.SignedOut)
            assertEquals(401, wrong.status)
            assertEquals("That email and password don't match an account.", wrong.message)
            // Looking up an invite works while signed out. A lowercase code with a space for the
            // dash still resolves to the inviter, "Ann".
            assertEquals("Ann", client.inviteFrom(code.lowercase().replace("-", " ")))
            // "abc-def" has six characters where eight are needed, so it is rejected with the
            // format message.
            assertEquals("An invite code is 8 letters and digits, like ABCD-EFGH.",
                assertThrows(IOException::class.java) { client.inviteFrom("abc-def") }.message)

            client.signIn("ann@example.nz", "password1")
            // Thirty-two uppercase characters fail as a plain IOException, not a ServiceError. The
            // same length in lowercase gets an answer from the service: 404 for an unknown person.
            val upper = assertThrows(IOException::class.java) { client.person("AB".repeat(16)) }
            assertFalse(upper is AccountClient.ServiceError)
            assertEquals(404, assertThrows(AccountClient.ServiceError::class.java) { client.person("ab".repeat(16)) }.status)
            service.sessions.clear()
            assertThrows(AccountClient.SignedOut::class.java) { client.overview() }
            assertNull(store.cookie)
            assertNull(store.id)

            // With the service stopped, signOut still clears the local cookie. A sign-in then
            // fails with the connection message instead of a status.
            service.stop()
            store.cookie = "bw_user=" + "a".repeat(64)
            client.signOut()
            assertNull(store.cookie)
            assertEquals("Couldn't reach Two Flags. Check your connection and try again.",
                assertThrows(IOException::class.java) { client.signIn("ann@example.nz", "password1") }.message)
        } finally {
            service.stop()
        }
    }
}
