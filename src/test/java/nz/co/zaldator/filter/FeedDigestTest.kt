package nz.co.zaldator.filter

import nz.co.zaldator.filter.FeedDigest.Event
import nz.co.zaldator.filter.FeedDigest.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 17's digest: which feed events become which notices. */
class FeedDigestTest {

    private fun ev(id: Long, who: String, kind: String, text: String = "t$id", state: String? = null,
                   req: String? = null, counts: Map<String, Int> = emptyMap(), sites: List<String> = emptyList()) =
        Event(id, who, "Name-$who", kind, text, state, req, counts, sites)

    @Test
    fun alertsAndRequestsArePerPersonAndNeverMixed() {
        val notices = FeedDigest.digest(listOf(
            ev(5, "a", "protection", "A back on", state = "ok"),
            ev(2, "a", "protection", "A went off", state = "stopped"),
            ev(3, "b", "protection", "B fine", state = "ok"),
            ev(4, "b", "request", "B wants x.com", req = "r9"),
            ev(6, "b", "request", "B wants y.com"),
            ev(7, "c", "admin-off", "C turned admin off", state = "ok"),
            ev(8, "d", "protection", "D unknown"),
        ), "me")
        // Events sorted by id before grouping: A's lines in id order, newest id as lastEventId.
        assertEquals(FeedDigest.Notice("alert:a", Kind.ALERT, "Check on Name-a", "A went off\nA back on", 5), notices[0])
        // All-ok protection gives no alert for B; each request gets its own notice, keyed by requestId or event id.
        assertEquals(listOf("request:r9", "request:6"), notices.filter { it.key.contains("request") }.map { it.key })
        assertEquals("Name-b asks for a site", notices.first { it.key == "request:r9" }.title)
        assertTrue(notices.none { it.key == "alert:b" })
        // admin-off alerts even with state ok; a missing state counts as not ok.
        assertTrue(notices.any { it.key == "alert:c" && it.kind == Kind.ALERT })
        assertTrue(notices.any { it.key == "alert:d" })
        assertEquals(5, notices.size)
    }

    @Test
    fun lookupsAreSummedPerPersonWithAtMostFiveSites() {
        val sites = (1..7).map { "s$it.com" }
        val one = FeedDigest.digest(listOf(
            ev(1, "a", "lookups", counts = mapOf("nsfw" to 2, "bypass" to 1), sites = sites.take(4)),
            ev(2, "a", "lookups", counts = mapOf("nsfw" to 1, "dating" to 0, "x" to -3), sites = sites.drop(2)),
        ), null).single()
        assertEquals(Kind.LOOKUPS, one.kind)
        assertEquals("lookups:a", one.key)
        assertEquals("Name-a: blocked lookups", one.title)
        assertEquals(2, one.lastEventId)
        assertEquals("3 blocked lookups: adult content; 1 blocked lookup: ways around the filter " +
            "(s1.com, s2.com, s3.com, s4.com, s5.com, …).", one.text)
        // Only sites, or only zero counts: nothing to say.
        assertTrue(FeedDigest.digest(listOf(ev(3, "b", "lookups", counts = mapOf("nsfw" to 0), sites = listOf("z.com"))), null).isEmpty())
        assertEquals("1 blocked lookup: gambling.",
            FeedDigest.digest(listOf(ev(4, "c", "lookups", counts = mapOf("gambling" to 1))), null).single().text)
    }

    @Test
    fun otherKindsMakeOneNewsLineTitledByWho() {
        val events = listOf(
            ev(1, "a", "answer", "Allowed x.com"),
            ev(2, "a", "request", "asks"),
            ev(3, "a", "partner-joined", "Sam joined"),
            ev(4, "me", "partner-left", "Kim left you"),
        )
        val news = FeedDigest.digest(events, "me").filter { it.kind == Kind.NEWS }
        assertEquals(listOf(
            FeedDigest.Notice("news:a", Kind.NEWS, "Name-a", "Allowed x.com\nSam joined", 3),
            FeedDigest.Notice("news:me", Kind.NEWS, "Bulwark", "Kim left you", 4),
        ), news)
        // With no id of my own, even my events are titled by name.
        assertEquals("Name-me", FeedDigest.digest(events, null).last().title)
    }
}
