/*
 * Checks blocklist download, conditional update, failure handling, loading and the list screens,
 * with ListUpdateWorker and ListRepository fetching from a local ListHost server. setUp
 * initialises a test WorkManager, marks VPN consent as given, starts the host and resets
 * VpnRuntime's static list state. tearDown closes the host. refresh runs one update synchronously
 * and returns its UpdateResult; blocked asks the engine about a name. The host's seen list records
 * each request's status and validators, so a test clears it before the run it inspects.
 */
package nz.co.zaldator

import android.content.Context
import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import nz.co.zaldator.filter.BlockCategoryBuilder
import nz.co.zaldator.filter.BlocklistStore
import nz.co.zaldator.filter.ListParser
import nz.co.zaldator.filter.UpdateResult.NoChange
import nz.co.zaldator.filter.UpdateResult.UpToDate
import nz.co.zaldator.filter.UpdateResult.Updated
import nz.co.zaldator.lists.ListCatalog
import nz.co.zaldator.stubs.ListHost
import nz.co.zaldator.vpn.SharedPreferencesSettingsStore
import nz.co.zaldator.vpn.VpnRuntime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

/** Job 11 and the list steps of jobs 2, 6, 7, 8, against the list host stand-in (stubs/ListHost). */
@RunWith(RobolectricTestRunner::class)
class ListsTest {
    /**
     * Unlike the account tests, no effect dispatcher is given, so the rule's default is used.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var host: ListHost
    /**
     * A getter, so each use calls listsDir again rather than keeping a File from construction.
     */
    private val lists get() = ListRepository.listsDir(ctx)

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        ShadowVpnService.setPrepareResult(null) // VPN consent given, so onboarding can pass its VPN step
        // Started fresh for every test, so a held, deleted or interrupted file never leaks into
        // the next one.
        host = ListHost.start()
        newProcess()
    }

    /** A new process: VpnRuntime forgets the store and lists that an earlier launch or test left. */
    private fun newProcess() {
        // set(null, value) only works on static fields, and each name must match a declared
        // VpnRuntime field or getDeclaredField throws NoSuchFieldException.
        for ((field, value) in listOf("store" to null, "listsLoaded" to false, "disabledCategories" to emptySet<String>(),
            "downloadedLists" to BlocklistStore.EMPTY)) {
            VpnRuntime::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        }
        // The engine keeps its own copy of the lists, so clearing VpnRuntime's fields alone would
        // leave names blocked.
        VpnRuntime.engine.updateBlocklists(BlocklistStore.EMPTY)
    }

    @After
    fun tearDown() = host.close()

    /**
     * runOnce is a suspend function, so runBlocking keeps the update on the test thread until it
     * returns.
     */
    private fun refresh() = runBlocking { ListUpdateWorker.runOnce(ctx) }
    private fun blocked(name: String) = VpnRuntime.engine.isBlocked(name)
    private fun text(name: String) = File(lists, name).readText()
    /**
     * onboarded defaults to false, so a launch after this shows onboarding; commit() makes the
     * write visible before the launch.
     */
    private fun role(role: String, onboarded: Boolean = false) =
        ctx.getSharedPreferences("bulwark.onboarding", 0).edit().putString("role", role).putBoolean("onboarded", onboarded).commit()
    private fun click(label: String) = compose.onNodeWithText(label).performClick()
    /**
     * Matching the Tab role keeps the click off any other node with the same text.
     */
    private fun tab(label: String) =
        compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun onboardingDownloadsTheListsAndTheEngineBlocksAListedName() {
        role("protected")
        ActivityScenario.launch(MainActivity::class.java).use {
            // Three presses of Next reach the onboarding step with the download button.
            repeat(3) { click("Next") }
            // hold keeps the host from answering, so the "Downloading…" state can be seen before
            // release lets the replies through.
            host.hold()
            click("Download lists")
            compose.onNodeWithText("Downloading…").assertExists()
            host.release()
            // Waits until the engine blocks a name from the adult list, which means the download
            // was loaded, not only saved.
            compose.waitUntil(10_000) { blocked("adult-example.test") }
            compose.onNodeWithText("Download lists").assertDoesNotExist()
            compose.onNodeWithText("Downloading…").assertDoesNotExist()
            // The second name comes from the bypass list, so both downloaded lists reached the
            // engine.
            assertTrue(VpnRuntime.listsLoaded && blocked("m.dns.bypass-example.test"))
        }
    }

    @Test
    fun aSecondRunIsAConditionalGetAndOnlyAChangedListIsFetchedAgain() {
        // The first run has nothing on disk, so both lists come as full bodies and are stored as
        // nsfw.txt and bypass.txt.
        assertEquals(Updated, refresh())
        assertEquals(host.file(NSFW).readText(), text("nsfw.txt"))
        assertEquals(host.file(BYPASS).readText(), text("bypass.txt"))
        host.seen.clear()
        assertEquals(UpToDate, refresh())
        // Both lists come back 304, and the assertion below shows each was asked with
        // If-None-Match and If-Modified-Since.
        assertEquals(listOf(304, 304), host.seen.map { it.status })
        assertTrue(host.seen.all { it.ifNoneMatch != null && it.ifModifiedSince != null })
        // A changed list comes again; a list gone from disk is asked for without validators.
        host.file(NSFW).appendText("new-name.test\n")
        File(lists, "bypass.txt").delete()
        host.seen.clear()
        assertEquals(Updated, refresh())
        // The changed list returns 200 after a validated request; the bypass list, with no local
        // file, is asked without validators and also gets 200.
        assertEquals(listOf(200 to true, 200 to false), host.seen.map { it.status to (it.ifNoneMatch != null) })
        assertTrue(text("nsfw.txt").endsWith("new-name.test\n") && File(lists, "bypass.txt").isFile)
        // Each catalogued list is found by its own id, so its file and update record are its own.
        assertEquals(ListCatalog.ALL.map { it.title }, ListCatalog.ALL.map { ListCatalog.byId(it.id)?.title })
    }

    @Test
    fun aFailedListIsNamedAndNoBadBodyReplacesAGoodFile() {
        refresh()
        val good = text("nsfw.txt")
        // With the bypass list gone from the host, the result is NoChange and names only that list
        // with its HTTP status; the unchanged list adds nothing to the message.
        host.file(BYPASS).delete()
        assertEquals(NoChange("Could not update bypass (HTTP 404)"), refresh())
        host.file(NSFW).writeText("")
        // An empty body counts as a failure, and the message lists nsfw before bypass.
        assertEquals(NoChange("Could not update nsfw (empty response), bypass (HTTP 404)"), refresh())
        host.file(NSFW).writeText(good + "new-name.test\n")
        // The host cuts the next nsfw transfer short; the reason still starts with the list's
        // name, whatever the error text.
        host.interruptNext = NSFW
        assertTrue((refresh() as NoChange).reason.startsWith("Could not update nsfw ("))
        // A broken transfer leaves the earlier good file in place.
        assertEquals(good, text("nsfw.txt"))
        // Exactly the two list files remain, so a failed download leaves no extra file in the
        // folder.
        assertEquals(setOf("nsfw.txt", "bypass.txt"), lists.list()!!.toSet())
    }

    @Test
    fun theDailyWorkerRunsOnlyOnAProtectedPhoneReloadsTheListsAndRetriesAFailure() {
        val work = { WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("bulwark.lists.periodic").get() }
        // Choosing the partner role in onboarding schedules no list updates.
        ActivityScenario.launch(MainActivity::class.java).use { click("I'm someone's partner") }
        assertTrue(work().isEmpty())
        role("protected")
        ActivityScenario.launch(MainActivity::class.java).close()
        val info = work().single()
        // A protected launch schedules the update once a day, only with a connection and when the
        // battery isn't low.
        assertEquals(TimeUnit.DAYS.toMillis(1), info.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, info.constraints.requiredNetworkType)
        assertTrue(info.constraints.requiresBatteryNotLow())
        // Meeting the constraints and the period delay makes the test driver run the worker, which
        // must also load the lists into the engine.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.run {
            setAllConstraintsMet(info.id)
            setPeriodDelayMet(info.id)
        }
        assertTrue(blocked("adult-example.test") && File(lists, "bypass.txt").isFile)
        host.file(BYPASS).delete()
        // The inline executor runs the worker on this thread, so doWork returns its result
        // directly.
        val worker = TestWorkerBuilder.from(ctx, ListUpdateWorker::class.java, Executor { it.run() }).build()
        // A failed list, here a 404, makes the worker ask for a retry instead of reporting
        // success.
        assertEquals(ListenableWorker.Result.retry(), worker.doWork())
    }

    @Test
    fun theParserReadsEveryListFormatAndDropsReservedNames() {
        // mapOf keeps insertion order, so keys and values line up; entries with null cover
        // comments, blank lines, a non-blocking address and reserved names.
        val lines = mapOf(
            "0.0.0.0 a.test" to "a.test", "127.0.0.1\tb.test # note" to "b.test", ":: c.test" to "c.test",
            "||d.test^\$third-party" to "d.test", "e.test" to "e.test", "*.f.test" to "f.test", "g.test ! x" to "g.test",
            "# comment" to null, "! comment" to null, " " to null, "192.168.0.1 h.test" to null,
            "0.0.0.0 localhost" to null, "||ip6-allnodes^" to null, "*.localhost" to null, "broadcasthost" to null,
        )
        assertEquals(lines.values.toList(), lines.keys.map(ListParser::parseLine))
        // The stand-in's list: 5 names, 1 malformed, 5 lines without an entry.
        val stats = ListParser.parseInto(host.file(NSFW).readLines(), BlockCategoryBuilder(1, "nsfw"))
        // The first field, 11, is the line total and equals the sum of the other three.
        assertEquals(ListParser.ParseStats(11, 5, 1, 5), stats)
    }

    @Test
    fun loadMakesOneCategoryPerTxtFileInNameOrderAndTheEngineBlocksThem() {
        File(lists, "b.txt").writeText("b.test\n")
        // The second line uses the "*." form, which gives a.test's category two entries.
        File(lists, "a.txt").writeText("a.test\n*.x.a.test\n")
        // A ".part" file doesn't end in ".txt", so load skips it and part.test stays unblocked.
        File(lists, "a.txt.part").writeText("part.test\n")
        // A directory named like a list can't be read, so it adds no category.
        File(lists, "z.txt").mkdir() // can't be read as a list
        val flags = ctx.applicationInfo.flags
        // With the debuggable flag cleared, only the two files load, numbered 1 and 2 in name
        // order even though b.txt was written first.
        ctx.applicationInfo.flags = flags and FLAG_DEBUGGABLE.inv()
        assertEquals(listOf(1 to "a", 2 to "b"), ListRepository.load(ctx).categories.map { it.id to it.name })
        ctx.applicationInfo.flags = flags or FLAG_DEBUGGABLE
        val store = ListRepository.load(ctx)
        // With the flag set, an extra "dev-test" category takes id 0 ahead of the files.
        assertEquals(listOf(0 to "dev-test", 1 to "a", 2 to "b"), store.categories.map { it.id to it.name })
        // Sizes count entries: 4 in dev-test, 2 in a (a.test and x.a.test), 1 in b.
        assertEquals(listOf(4, 2, 1), store.categories.map { it.size })
        // load only builds a BlocklistStore; the engine and listsLoaded change only with
        // setBlocklists.
        assertFalse(VpnRuntime.listsLoaded)
        VpnRuntime.setBlocklists(store)
        assertTrue(VpnRuntime.listsLoaded)
        assertTrue(blocked("www.a.test") && blocked("b.test") && blocked("neverssl.com"))
        assertFalse(blocked("part.test"))
    }

    @Test
    fun onboardingShowsAFailedDownloadAndSitesRefreshReloadsOnlyOnUpdated() {
        role("protected")
        // Onboarding: a failure is the footnote.
        for (name in listOf(NSFW, BYPASS)) host.file(name).renameTo(host.file("$name.bak"))
        ActivityScenario.launch(MainActivity::class.java).use {
            repeat(3) { click("Next") }
            click("Download lists")
            waitFor("Could not update nsfw (HTTP 404), bypass (HTTP 404)")
        }
        for (name in listOf(NSFW, BYPASS)) host.file("$name.bak").renameTo(host.file(name))
        // Marked onboarded, the next launch opens the main tabs instead of onboarding.
        role("protected", onboarded = true)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Sites: reloads on Updated only.
            tab("Sites")
            // The first update on this launch gets an Updated result, which reloads the lists into
            // the engine.
            click("Update now")
            compose.waitUntil(10_000) { blocked("adult-example.test") }
            // A new file on disk is loaded only if the lists are read again, so it shows whether
            // the next update reloaded.
            File(lists, "extra.txt").writeText("extra.test\n")
            host.seen.clear()
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Update now"))
            click("Update now")
            // Two requests mean both lists were asked again; with nothing changed they come back
            // 304.
            compose.waitUntil(10_000) { host.seen.size == 2 }
            Thread.sleep(500) // time enough for a wrongful reload
            assertFalse(blocked("extra.test"))
        }
    }

    @Test
    fun settingsListsTheCategoriesAndATurnedOffListStaysOffAfterARestart() {
        // The lists are downloaded first, so the Settings screen has both categories to show.
        refresh()
        role("protected", onboarded = true)
        fun openList(): SemanticsNodeInteraction {
            tab("Settings")
            // Waits until the lists are loaded before looking for their entries.
            compose.waitUntil(10_000) { VpnRuntime.listsLoaded }
            Thread.sleep(100) // the load's change notice follows listsLoaded
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("DoH, VPN and proxy bypass"))
            // The bypass category's row shows a count of 2.
            compose.onNodeWithText("2 sites").assertExists()
            return compose.onNodeWithText("Adult content")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The adult toggle starts on; one click turns it off and at once stops the engine
            // blocking names from that list.
            openList().assertIsOn().performClick()
            compose.onNodeWithText("Adult content").assertIsOff()
            assertFalse(blocked("adult-example.test"))
            compose.onNodeWithText("5 sites").assertExists()
        }
        // A new process: the stored setting turns the reloaded list off again.
        newProcess()
        ActivityScenario.launch(MainActivity::class.java).use {
            openList().assertIsOff()
            // The stored setting holds the category name "nsfw", taken from the local file
            // nsfw.txt.
            assertEquals(setOf("nsfw"), SharedPreferencesSettingsStore(ctx).load().disabledCategories)
            assertFalse(blocked("adult-example.test"))
            // Turning the toggle back on blocks the list's names again.
            compose.onNodeWithText("Adult content").performClick().assertIsOn()
            assertTrue(blocked("adult-example.test"))
        }
    }

    /**
     * Names of the files the host serves; locally they are stored as nsfw.txt and bypass.txt.
     */
    private companion object {
        const val NSFW = "nsfw-onlydomains.txt"
        const val BYPASS = "doh-vpn-proxy-bypass-onlydomains.txt"
    }
}
