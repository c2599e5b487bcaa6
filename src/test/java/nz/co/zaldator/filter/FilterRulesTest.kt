/*
 * Unit tests for the filter pieces: the allow-rule index, block categories and the store that
 * searches them, the bounded decision cache, and the built-in safe-search rules run through a
 * FilterEngine together with a block list. Each test builds its own objects, so the tests share no
 * state except the fixed instant now.
 */
package nz.co.zaldator.filter

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The filter rules the tunnel decides with: allow index, block lists, decision cache, built-ins. */
class FilterRulesTest {
    /**
     * A fixed clock keeps the expiry cases deterministic. A rule that expires exactly at this
     * instant is expected to be lapsed already (see the checks on old.example and soon.example).
     */
    private val now = Instant.parse("2026-01-01T00:00:00Z")

    @Test
    fun allowRuleIndexMatchesNameSubdomainsOnlyWhenAskedAndSkipsExpiredRules() {
        val exact = AllowRule("a.example")
        val wide = AllowRule("b.example", includeSubdomains = true)
        val lapsed = AllowRule("old.example", includeSubdomains = true, expiresAt = now)
        val later = AllowRule("soon.example", expiresAt = now.plusSeconds(60))
        val first = AllowRule("c.example", note = "first")
        // Two rules share the pattern c.example. Both are kept, since size counts all six inputs
        // including the lapsed one, and match is expected to return the one listed first.
        val index = AllowRuleIndex.of(listOf(exact, wide, lapsed, later, first, AllowRule("c.example", note = "second")))

        assertEquals(6, index.size)
        assertEquals(Verdict.Allowed(exact, "a.example"), index.match("a.example", now))
        // Without includeSubdomains a rule covers only its exact name, so x.a.example finds
        // nothing.
        assertNull(index.match("x.a.example", now))
        assertEquals(Verdict.Allowed(wide, "b.example"), index.match("x.y.b.example", now))
        assertEquals(Verdict.Allowed(wide, "b.example"), index.match("b.example", now))
        // Suffixes match on label boundaries only: ab.example is not under b.example, and neither
        // the bare parent nor a name that merely starts with b.example matches. The name is passed
        // as the assertion message so a failure shows which one.
        listOf("ab.example", "example", "b.example.org").forEach { assertNull(it, index.match(it, now)) }
        assertNull(index.match("old.example", now))
        assertEquals(Verdict.Allowed(lapsed, "old.example"), index.match("x.old.example", now.minusSeconds(1)))
        assertEquals(Verdict.Allowed(later, "soon.example"), index.match("soon.example", now))
        assertNull(index.match("soon.example", now.plusSeconds(60)))
        assertEquals("first", index.match("c.example", now)?.rule?.note)
        assertNull(AllowRuleIndex.EMPTY.match("a.example", now))
    }

    @Test
    fun blocklistStoreMatchesNearestSuffixOnEnabledCategories() {
        val nsfw = BlockCategoryBuilder(1, "nsfw")
            .addAll(listOf("adult.example", "ADULT.example.", "not a name", "x.other.example")).build()
        val bypass = BlockCategoryBuilder(2, "bypass").addAll(listOf("other.example")).build()
        assertEquals(2, nsfw.size)
        assertTrue(nsfw.contains(DomainHash.hash("adult.example")))
        // Hashing x.other.example from offset 2 to 15 (its length) must equal hashing
        // other.example, so a parent suffix can be hashed in place.
        assertEquals(DomainHash.hash("other.example"), DomainHash.hash("x.other.example", 2, 15))

        val store = BlocklistStore(listOf(nsfw, bypass))
        assertEquals(3, store.totalEntries)
        assertEquals(16L + 16 + 16 + 8, store.heapBytes)
        // The nearest listed suffix wins. a.x.other.example is under both x.other.example (nsfw)
        // and other.example (bypass), and nsfw's longer entry is the one reported.
        assertEquals(Verdict.Blocked("nsfw", "adult.example"), store.match("www.adult.example"))
        assertEquals(Verdict.Blocked("nsfw", "x.other.example"), store.match("a.x.other.example"))
        assertEquals(Verdict.Blocked("bypass", "other.example"), store.match("y.other.example"))
        listOf("notadult.example", "adult.example.org", "example").forEach { assertNull(it, store.match(it)) }

        // setEnabled answers true for a known category and false for an unknown name such as
        // gambling.
        assertTrue(store.setEnabled("nsfw", false))
        assertFalse(store.setEnabled("gambling", false))
        assertNull(store.match("www.adult.example"))
        // With nsfw off, the same name falls through to bypass's shorter suffix.
        assertEquals(Verdict.Blocked("bypass", "other.example"), store.match("a.x.other.example"))
        // Disabling a category keeps its entries counted.
        assertEquals(3, store.totalEntries)
        // A new store starts with every category on.
        assertEquals(Verdict.Blocked("nsfw", "adult.example"), BlocklistStore(store.categories).match("adult.example"))
        assertTrue(store.setEnabled("nsfw", true))
        assertEquals(Verdict.Blocked("nsfw", "adult.example"), store.match("adult.example"))
    }

    @Test
    fun decisionCacheIsBoundedLeastRecentlyUsedAndCountsItsHitRate() {
        // Capacity 2. Trace: put a, put b; get a hits and makes a the most recent; put c evicts b,
        // the least recently used.
        val cache = DecisionCache(2)
        val blocked = Verdict.Blocked("nsfw", "a.example")
        cache.put("a.example", blocked)
        cache.put("b.example", Verdict.NoMatch)
        assertEquals(blocked, cache.get("a.example"))
        cache.put("c.example", Verdict.NoMatch)
        assertNull(cache.get("b.example"))
        assertEquals(Verdict.NoMatch, cache.get("c.example"))
        cache.put("d.example", Verdict.Malformed("bad"))
        cache.put("e.example", Verdict.Allowed(AllowRule("e.example", expiresAt = now), "e.example"))
        // Neither the Malformed verdict nor the Allowed verdict whose rule expires at a fixed
        // instant is expected back.
        assertNull(cache.get("d.example"))
        assertNull(cache.get("e.example"))
        assertEquals(DecisionCache.Stats(hits = 2, misses = 3, size = 2), cache.snapshot())
        assertEquals(0.4, cache.snapshot().hitRate, 1e-9)
        cache.clear()
        // clear empties the entries but keeps the counters. After resetStats, with no lookups, the
        // hit rate is 0.0 rather than a division by zero.
        assertEquals(DecisionCache.Stats(2, 3, 0), cache.snapshot())
        cache.resetStats()
        assertEquals(0.0, cache.snapshot().hitRate, 0.0)
    }

    @Test
    fun builtinRulesKeepEverySafeSearchHostReachableEvenWhenListed() {
        val rules = BuiltinAllowRules.rules()
        // The built-in patterns are exactly the safe-search targets, each an exact name with no
        // expiry.
        assertEquals(SafeSearchPolicy.TARGETS, rules.map { it.pattern }.toSet())
        assertTrue(rules.all { it.source == AllowSource.BUILTIN && !it.includeSubdomains && it.expiresAt == null })
        val listed = BlocklistStore(listOf(BlockCategoryBuilder(1, "nsfw").addAll(listOf("google.com", "youtube.com")).build()))
        val engine = FilterEngine(listed, AllowRuleIndex.of(rules))
        // An allow rule beats a block on the same name. The cast fails the test with an exception
        // if the verdict is not Allowed.
        assertEquals(AllowSource.BUILTIN, (engine.decide("forcesafesearch.google.com") as Verdict.Allowed).rule.source)
        assertTrue(engine.decide("restrict.youtube.com") is Verdict.Allowed)
        // Built-ins don't include subdomains, so a name under a safe-search host falls back to the
        // google.com block, as does google.com itself.
        assertEquals(Verdict.Blocked("nsfw", "google.com"), engine.decide("www.forcesafesearch.google.com"))
        assertEquals(Verdict.Blocked("nsfw", "google.com"), engine.decide("google.com"))
    }
}
