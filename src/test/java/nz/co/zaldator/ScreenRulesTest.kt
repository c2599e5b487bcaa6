/*
 * Checks the pure rules behind the screens, with no Activity or Android runtime: status and
 * YouTube labels derived from UiState, the age, count and wait formatters, the PIN error wording,
 * the patrol line, PinGate's failure counting on an injected clock, and the parsing of typed sites
 * into domains and allow rules. Each test builds its own inputs, so the tests share no state. The
 * one global they touch, the default Locale, is put back in a finally block.
 */
package nz.co.zaldator

import java.util.Locale
import nz.co.zaldator.filter.AllowRule
import nz.co.zaldator.filter.Domain
import nz.co.zaldator.filter.PinGate
import nz.co.zaldator.proxy.FilterMode
import nz.co.zaldator.ui.UiState
import nz.co.zaldator.ui.YouTubeLevel
import nz.co.zaldator.ui.formatAge
import nz.co.zaldator.ui.formatCount
import nz.co.zaldator.ui.patrolLine
import nz.co.zaldator.ui.pinErrorMessage
import nz.co.zaldator.ui.waitText
import nz.co.zaldator.ui.youTubeLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Home, Sites, Settings and PIN screens rest on. */
class ScreenRulesTest {

    @Test
    fun statusLabelsAndYouTubeLevelFollowTheState() {
        // running=false reads "Not protected" even in OBSERVE mode, so the running flag is checked
        // before the mode.
        val off = UiState(running = false, mode = FilterMode.OBSERVE)
        assertEquals("Not protected" to "Flags down. Nothing is blocked.", off.statusLabel to off.statusDetail)
        val on = UiState(running = true)
        assertEquals("Protected" to "You're between the flags.", on.statusLabel to on.statusDetail)
        val watching = UiState(running = true, mode = FilterMode.OBSERVE)
        assertEquals("Watching only" to "Half-mast: watching, not blocking.", watching.statusLabel to watching.statusDetail)
        assertEquals("your admin", UiState(paired = true).decider)
        assertEquals("your partners", UiState(enrolled = true).decider)
        // youTubeRestricted=false gives OFF even with strict set, so it outranks youTubeStrict.
        // Strict alone gives STRICT, and the defaults give STANDARD.
        assertEquals(YouTubeLevel.OFF, UiState(youTubeStrict = true, youTubeRestricted = false).youTubeLevel)
        assertEquals(YouTubeLevel.STRICT, UiState(youTubeStrict = true).youTubeLevel)
        assertEquals(YouTubeLevel.STANDARD, UiState().youTubeLevel)
    }

    @Test
    fun agesCountsWaitsAndPatrolLinesReadRight() {
        // Each unit starts exactly at its threshold and rounds down below it: 119_999 ms is still
        // "1m ago", 3_600_000 is "1h ago". A negative age, as from clock skew, reads "just now".
        assertEquals(listOf("just now", "just now", "1m ago", "1m ago", "59m ago", "1h ago", "23h ago", "1d ago"),
            listOf(-5L, 59_999L, 60_000L, 119_999L, 3_599_999L, 3_600_000L, 86_399_999L, 86_400_000L).map(::formatAge))
        // formatCount uses the default locale's decimal separator. US fixes "1.0k", and the
        // finally block restores the previous locale for later tests.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.US)
        try {
            // Below 10k one decimal is kept, so 9_999 rounds to "10.0k". From 10k up there are no
            // decimals, so 12_345 gives "12k". Millions use "M".
            assertEquals(listOf("-3", "999", "1.0k", "10.0k", "12k", "999k", "1.5M"),
                listOf(-3L, 999L, 1_000L, 9_999L, 12_345L, 999_999L, 1_500_000L).map(::formatCount))
        } finally {
            Locale.setDefault(locale)
        }
        // The input is milliseconds. Seconds are used up to 59_000. Past a minute the value rounds
        // up, so 61_000 gives "2 minutes", and 1_920_000 gives 32. The singular is used at exactly
        // 1.
        assertEquals(listOf("0 seconds", "1 second", "30 seconds", "59 seconds", "1 minute", "2 minutes", "32 minutes"),
            listOf(0L, 1L, 30_000L, 59_000L, 60_000L, 61_000L, 1_920_000L).map(::waitText))
        // Rejected(attempts, lockoutMillis) with a zero lockout adds no wait. LockedOut(4_001)
        // reads 5 seconds because the remaining time rounds up. Accepted yields null, meaning no
        // message to show.
        assertEquals("Wrong PIN.", pinErrorMessage(PinGate.Result.Rejected(1, 0)))
        assertEquals("Wrong PIN. Try again in 1 minute.", pinErrorMessage(PinGate.Result.Rejected(4, 60_000)))
        assertEquals("Too many wrong attempts. Try again in 5 seconds.", pinErrorMessage(PinGate.Result.LockedOut(4_001)))
        assertNull(pinErrorMessage(PinGate.Result.Accepted))
        // The count comes first. Names are listed only when the count matches them, and past two
        // names the rest become "N others". When names are short of the count, the line falls back
        // to the count, with singular and plural forms.
        assertEquals("Ana on patrol", patrolLine(1, listOf("Ana")))
        assertEquals("Ana, Bo and Cy on patrol", patrolLine(3, listOf("Ana", "Bo", "Cy")))
        assertEquals("Ana, Bo and 2 others on patrol", patrolLine(4, listOf("Ana", "Bo", "Cy", "Di")))
        assertEquals("3 partners on patrol", patrolLine(3, listOf("Ana")))
        assertEquals("1 partner on patrol", patrolLine(1, emptyList()))
    }

    @Test
    fun pinGateCountsFailuresIntoADoublingCappedLockout() {
        // The clock is a lambda over a local var, so the test moves time by assigning to now.
        var now = 1_000_000L
        val state = PinGate.MemoryState()
        val gate = PinGate(state) { now }
        assertFalse(gate.isConfigured)
        // With no salt or hash, verify returns NotConfigured and counts nothing.
        assertEquals(PinGate.Result.NotConfigured, gate.verify("1234"))
        // A stored hash the gate can't reproduce: every attempt is wrong.
        state.saltHex = "0102"; state.hashHex = "ab".repeat(32)
        assertTrue(gate.isConfigured)
        // The first two failures carry no lockout. The third starts a 30_000 ms lockout.
        assertEquals(PinGate.Result.Rejected(1, 0), gate.verify("1"))
        assertEquals(PinGate.Result.Rejected(2, 0), gate.verify("1"))
        assertEquals(PinGate.Result.Rejected(3, 30_000), gate.verify("1"))
        now += 10_000
        // 10_000 ms into the 30_000 ms lockout, 20_000 ms remain.
        assertEquals(PinGate.Result.LockedOut(20_000), gate.verify("1"))
        assertEquals(3, state.failedAttempts) // a locked-out try isn't counted
        // Each round jumps the clock to the lockout's end and then fails once. Attempts 4 to 11
        // double the lockout from 60_000 ms and cap it at 1_920_000 ms from attempt 9 on.
        val lockouts = (4..11).map { now += gate.lockoutRemainingMillis(); (gate.verify("1") as PinGate.Result.Rejected).lockoutMillis }
        assertEquals(listOf(60_000L, 120_000L, 240_000L, 480_000L, 960_000L, 1_920_000L, 1_920_000L, 1_920_000L), lockouts)
        // The hash as this build makes it: accepted once the wait is over, and the count is cleared.
        state.hashHex = PinGate.legacyHash("2468", byteArrayOf(1, 2))
        assertTrue(gate.verify("2468") is PinGate.Result.LockedOut)
        now += gate.lockoutRemainingMillis()
        assertEquals(PinGate.Result.Accepted, gate.verify("2468"))
        assertEquals(0 to 0L, state.failedAttempts to state.lockedUntilMillis)
        // The service opening the gate switches a legacy hash off only when partner PINs exist.
        assertFalse(gate.applyFromService(locked = false, pins = emptyList()))
        assertFalse(gate.applyFromService(locked = true, pins = emptyList()))
        // Any non-empty partnerPins stops the legacy hash from accepting: the same PIN is now
        // Rejected.
        state.partnerPins = "x"
        assertTrue(gate.isConfigured)
        assertTrue(gate.verify("2468") is PinGate.Result.Rejected)
        // Unlocking from the service now returns true and empties both the partner PINs and the
        // failure count. The gate then reads unconfigured even though the salt and hash remain.
        assertTrue(gate.applyFromService(locked = false, pins = emptyList()))
        assertEquals("" to 0, state.partnerPins to state.failedAttempts)
        assertFalse(gate.isConfigured) // an empty partner set can't unlock anything
        gate.clear()
        assertFalse(gate.isConfigured)
    }

    @Test
    fun typedSitesParseToDomainsAndAllowRules() {
        // Whitespace, scheme, user info, port, path, query and fragment are dropped, and the rest
        // is lowercased. A "*." prefix and trailing dots are trimmed. Non-ASCII becomes punycode.
        // Underscores survive.
        assertEquals("auth.example.com", Domain.fromUserInput(" https://me@Auth.Example.COM:443/signin?x=1 "))
        assertEquals("example.com", Domain.fromUserInput("*.example.com"))
        assertEquals("example.com", Domain.fromUserInput("example.com.."))
        assertEquals("xn--bcher-kva.de", Domain.fromUserInput("bücher.de"))
        assertEquals("my_host.example", Domain.fromUserInput("my_host.example#top"))
        // The rejected inputs are: blank, dots only, punctuation, a hyphen at either end of a
        // label, an empty label, and a 64-character label. Passing bad as the message names the
        // input that failed.
        for (bad in listOf("", "   ", "...", "not a domain!", "-a.example", "a-.example", "a..example", "a".repeat(64) + ".com"))
            assertNull(bad, Domain.fromUserInput(bad))
        // A typed "*." prefix turns on includeSubdomains. A plain URL parses without it. The flag
        // can also be passed in directly.
        assertEquals(AllowRule("example.com", includeSubdomains = true), AllowRule.fromUserInput(" *.Example.com"))
        assertEquals(AllowRule("example.com"), AllowRule.fromUserInput("http://example.com/x"))
        assertEquals(AllowRule("cdn.example.com", includeSubdomains = true), AllowRule.fromUserInput("cdn.example.com", includeSubdomains = true))
        assertNull(AllowRule.fromUserInput("nope!"))
    }
}
