/*
 * Runs BlockerVpnService under Robolectric with a shadowed tun builder whose peer end stands in
 * for the phone's apps. startTunnel writes list files, binds and configures the runtime, gives the
 * connectivity shadow a DNS server and an internet network, then drives the service's start by
 * hand. ask hand-builds an IPv4 or IPv6 UDP DNS query and writes it into the tun. It then checks
 * the reply's addresses, ports, checksums, id and question before pulling out the first answer of
 * the asked type. The tests cover list blocks, DoH fallback, allow rules, modes, categories,
 * reports, SafeSearch, the log, the tally, notifications, missing consent, a network change, a
 * cold start and the lookup log screen. restore runs after each test to stop the tunnel and undo
 * runtime changes that would leak into the next test.
 */
package nz.co.zaldator

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.time.Instant
import nz.co.zaldator.filter.AllowRule
import nz.co.zaldator.filter.BlocklistStore
import nz.co.zaldator.filter.SafeSearchPolicy
import nz.co.zaldator.proxy.FilterMode
import nz.co.zaldator.proxy.LookupTally
import nz.co.zaldator.proxy.Outcome
import nz.co.zaldator.stubs.LocalDns
import nz.co.zaldator.stubs.ShadowLocalNetwork
import nz.co.zaldator.stubs.ShadowTunBuilder
import nz.co.zaldator.stubs.ShadowTunVpnService
import nz.co.zaldator.vpn.BlockerVpnService
import nz.co.zaldator.vpn.SharedPreferencesSettingsStore
import nz.co.zaldator.vpn.VpnRuntime
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/**
 * Jobs 3 and 9: the tunnel started as Home starts it, fed DNS packets through the tun stand-in,
 * answering from the local resolver stand-in; then the lookup log screen over what it logged.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowTunVpnService::class, ShadowLocalNetwork::class])
class TunnelTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val dns = LocalDns()
    /**
     * Set by startTunnel. stopTunnel delivers the stop intent through it, so it must run only
     * after a start.
     */
    private lateinit var service: ServiceController<BlockerVpnService>
    /**
     * Each query takes the next id, and its source port is 40000 + id % 1000. The first id is
     * 0x1200, which is 4608, so the first port is 40608.
     */
    private var nextId = 0x1200

    /** [newProcess]: nothing bound and no lists loaded, as when Android starts the service without the app. */
    private fun startTunnel(doh: String? = null, newProcess: Boolean = false) {
        // Unbinding first means each start begins from an empty runtime, whatever an earlier test
        // left behind.
        unbindRuntime()
        // The on-disk lists: adult.example in nsfw, and proxy.example in bypass after a comment
        // line.
        File(ListRepository.listsDir(app), "nsfw.txt").writeText("adult.example\n")
        File(ListRepository.listsDir(app), "bypass.txt").writeText("# proxies\nproxy.example\n")
        if (newProcess) {
            // Empty lists plus a cleared listsLoaded flag, set through reflection, leave the
            // service to load the files itself. serviceStartedWithoutTheAppLoadsTheListsOnDisk
            // waits for that.
            VpnRuntime.setBlocklists(BlocklistStore.EMPTY)
            VpnRuntime::class.java.getDeclaredField("listsLoaded").run { isAccessible = true; setBoolean(null, false) }
        } else {
            VpnRuntime.bind(SharedPreferencesSettingsStore(app))
            // Loads the files just written, so adult.example and proxy.example block from the
            // first query on.
            VpnRuntime.setBlocklists(ListRepository.load(app))
            VpnRuntime.mode = FilterMode.ENFORCE
            VpnRuntime.safeSearch = SafeSearchPolicy.DISABLED
            VpnRuntime.dohEndpoint = doh
        }
        // The system DNS server Robolectric's connectivity reports, and a network to reach DoH on.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork!!
        // Points the active network's DNS at LocalDns.SYSTEM_DNS, which the tunnel uses as its
        // upstream.
        shadowOf(cm).setLinkProperties(network, LinkProperties().apply {
            setDnsServers(listOf(InetAddress.getByName(LocalDns.SYSTEM_DNS)))
        })
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        LocalDns.redirect(dns)
        ShadowVpnService.setPrepareResult(null) // VPN consent given
        // start only queues a start intent. The controller builds the service from that intent and
        // runs create and startCommand with start id 1, as Android would.
        BlockerVpnService.start(app)
        service = Robolectric.buildService(BlockerVpnService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        assertTrue(VpnRuntime.isRunning)
    }

    private fun stopTunnel() {
        BlockerVpnService.stop(app)
        // The stop intent goes to the same service instance, with start id 2.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    }

    @After
    fun restore() {
        // Tests that never bring the tunnel up, such as the no-consent one, skip the stop.
        if (VpnRuntime.isRunning) stopTunnel()
        // Removes the allow rules added by the rule checks and the log screen's Allow button,
        // since the runtime outlives a single test.
        listOf("adult.example", "www.adult.example").forEach { VpnRuntime.removeAllow(it) }
        VpnRuntime.deviceToken = null
        VpnRuntime.dohEndpoint = null
        dns.close()
    }

    @Test
    fun tunnelAnswersFromListsRulesAndUpstream() {
        // Binds a free loopback port and closes it at once. The DoH URL then points at a port with
        // nothing listening, so every DoH attempt fails.
        val deadPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        dns.names += mapOf(
            "example.org" to listOf(ip("203.0.113.7"), ip("2001:db8::7")),
            "adult.example" to listOf(ip("203.0.113.66")),
            "google.com" to listOf(ip("203.0.113.100")),
            "forcesafesearch.google.com" to listOf(ip("203.0.113.200")),
        )
        // The tally carries over between tests, so its counts are taken before the tunnel starts
        // and compared after.
        val tally = VpnRuntime.lookups.snapshot().counts
        startTunnel(doh = "http://127.0.0.1:$deadPort/dns-query")

        // Listed names and their subdomains: 0.0.0.0 / ::, and the notification names the block.
        assertEquals(ip("0.0.0.0"), ask("www.adult.example"))
        // Type 28 asks for an AAAA record. Sent from the IPv6 tun address, the blocked name is
        // answered with ::.
        assertEquals(ip("::"), ask("adult.example", type = 28, v6 = true))
        val shown = waitFor { notification().takeIf { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "Blocked www.adult.example" } }
        // Unpaired, the block notification offers Stop and Allow but not "Ask to allow".
        assertEquals(listOf("Stop", "Allow"), shown.actions.map { it.title.toString() })
        assertEquals(ip("0.0.0.0"), ask("proxy.example"))

        // A name on no list: the upstream's answers, through UDP while DoH fails; three DoH
        // failures open the breaker, and later lookups skip DoH.
        assertEquals(ip("203.0.113.7"), ask("example.org"))
        assertEquals(ip("2001:db8::7"), ask("example.org", type = 28))
        assertEquals(ip("203.0.113.7"), ask("example.org"))
        assertEquals(ip("203.0.113.7"), ask("example.org"))
        val doh = VpnRuntime.dohStats()!!
        // The numbers are 3 failed, 1 breaker trip, 4 fell back to UDP and 0 served by DoH. The
        // fourth lookup never tried DoH because the breaker was already open.
        assertEquals(listOf(3L, 1L, 4L, 0L), listOf(doh.failed, doh.circuitTrips, doh.fellBack, doh.served))
        assertTrue(doh.circuitOpen)

        // Allow rules win while active; an expired one doesn't.
        VpnRuntime.allow(AllowRule("adult.example", expiresAt = Instant.now().plusSeconds(600)))
        assertEquals(ip("203.0.113.66"), ask("adult.example"))
        // The rule covers adult.example itself but not its www subdomain, which stays blocked.
        assertEquals(ip("0.0.0.0"), ask("www.adult.example"))
        VpnRuntime.allow(AllowRule("adult.example", expiresAt = Instant.now().minusSeconds(1)))
        // Adding the same pattern again with an expiry one second in the past leaves the name
        // blocked.
        assertEquals(ip("0.0.0.0"), ask("adult.example"))

        // Watch-only forwards and logs WOULD_BLOCK; enforcing again blocks without a restart.
        VpnRuntime.mode = FilterMode.OBSERVE
        assertEquals(ip("203.0.113.66"), ask("adult.example"))
        VpnRuntime.mode = FilterMode.ENFORCE
        assertEquals(ip("0.0.0.0"), ask("adult.example"))

        // Categories off and on; a reported site blocks at once.
        assertTrue(VpnRuntime.setCategoryEnabled("nsfw", false))
        assertEquals(ip("203.0.113.66"), ask("adult.example"))
        assertTrue(VpnRuntime.setCategoryEnabled("nsfw", true))
        assertEquals(ip("0.0.0.0"), ask("adult.example"))
        // A reported name blocks at once, with the detail "reported" in the log.
        VpnRuntime.report("example.org")
        assertEquals(ip("0.0.0.0"), ask("example.org"))

        // SafeSearch answers google.com with forcesafesearch's address; off, the real one.
        VpnRuntime.safeSearch = SafeSearchPolicy()
        assertEquals(ip("203.0.113.200"), ask("google.com"))
        VpnRuntime.safeSearch = SafeSearchPolicy.DISABLED
        assertEquals(ip("203.0.113.100"), ask("google.com"))

        // The last 17 log entries, oldest first, as name, outcome and detail. A forwarded lookup
        // has a null detail, and a rewrite records its target.
        assertEquals(
            listOf(
                "www.adult.example BLOCKED nsfw", "adult.example BLOCKED nsfw", "proxy.example BLOCKED bypass",
                "example.org FORWARDED null", "example.org FORWARDED null", "example.org FORWARDED null",
                "example.org FORWARDED null", "adult.example ALLOWED_BY_RULE adult.example",
                "www.adult.example BLOCKED nsfw", "adult.example BLOCKED nsfw", "adult.example WOULD_BLOCK nsfw",
                "adult.example BLOCKED nsfw", "adult.example FORWARDED null", "adult.example BLOCKED nsfw",
                "example.org BLOCKED reported", "google.com REWRITTEN forcesafesearch.google.com",
                "google.com FORWARDED null",
            ),
            VpnRuntime.log.recent(17).reversed().map { "${it.name} ${it.outcome} ${it.detail}" },
        )
        val counts = VpnRuntime.lookups.snapshot().counts
        // The nsfw count rises by 7, one for each BLOCKED nsfw row above. The WOULD_BLOCK row from
        // watch-only mode is not counted.
        assertEquals((tally["nsfw"] ?: 0) + 7, counts["nsfw"])
        assertEquals((tally["bypass"] ?: 0) + 1, counts["bypass"])
        assertEquals(LookupTally.REPORTED, counts.keys)

        // Paired: the next block (after the notification's 3 s throttle) offers "Ask to allow".
        VpnRuntime.deviceToken = "paired-token"
        // Waits out the throttle so this block gets a new notification rather than keeping the
        // last one.
        Thread.sleep(3_100)
        assertEquals(ip("0.0.0.0"), ask("proxy.example"))
        val paired = waitFor { notification().takeIf { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "Blocked proxy.example" } }
        assertEquals("Ask to allow", paired.actions.last().title.toString())

        // ACTION_STOP: the tunnel goes down and the read loop ends.
        stopTunnel()
        assertFalse(VpnRuntime.isRunning)
        // Polls until no thread named bulwark-tun is left. takeIf turns false into null, so
        // waitFor keeps polling.
        waitFor { Thread.getAllStackTraces().keys.none { it.name == "bulwark-tun" }.takeIf { it } }
        assertEquals(null, VpnRuntime.proxyStats())
    }

    @Test
    fun withoutConsentNoTunnelIsBuiltAndTheServiceStops() {
        // No prepare result is set here, unlike in startTunnel, so this start runs as the
        // no-consent case.
        BlockerVpnService.start(app)
        val stopped = Robolectric.buildService(BlockerVpnService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        assertFalse(VpnRuntime.isRunning)
        assertTrue(shadowOf(stopped).isStoppedBySelf)
        // With no tunnel, the notification refresh hook is never set.
        assertEquals(null, VpnRuntime.notificationRefresh)
    }

    @Test
    fun aNetworkChangeUnderTheTunnelKeepsTheRealServers() {
        dns.names["example.org"] = listOf(ip("203.0.113.7"))
        startTunnel()
        // This app's active network is now the tunnel, with the fake resolvers as its servers.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val tunnel = cm.activeNetwork!!
        // Takes the first network that isn't the tunnel as the one the real DNS server lives on.
        val wifi = cm.allNetworks.first { it != tunnel }
        val tunnelLinks = LinkProperties().apply { setDnsServers(listOf(ip(BlockerVpnService.FAKE_RESOLVER))) }
        shadowOf(cm).setLinkProperties(tunnel, tunnelLinks)
        shadowOf(cm).setNetworkCapabilities(tunnel, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        })
        shadowOf(cm).setLinkProperties(wifi, LinkProperties().apply { setDnsServers(listOf(ip(LocalDns.SYSTEM_DNS))) })
        shadowOf(cm).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        shadowOf(cm).networkCallbacks.forEach { it.onLinkPropertiesChanged(tunnel, tunnelLinks) }
        assertEquals(ip("203.0.113.7"), ask("example.org"))
    }

    @Test
    fun serviceStartedWithoutTheAppLoadsTheListsOnDisk() {
        startTunnel(newProcess = true)
        // Waits for the service's own load of the files written in startTunnel before asking.
        waitFor { VpnRuntime.listsLoaded.takeIf { it } }
        assertEquals(ip("0.0.0.0"), ask("adult.example"))
    }

    @Test
    fun lookupLogListsQueriesAndItsRowsAllowOrReport() {
        dns.names["seen.example"] = listOf(ip("203.0.113.9"))
        startTunnel()
        assertEquals(ip("0.0.0.0"), ask("www.adult.example"))
        assertEquals(ip("203.0.113.9"), ask("seen.example"))
        // Marks the phone as onboarded and protected, so MainActivity opens past the welcome
        // screen.
        app.getSharedPreferences("bulwark.onboarding", 0).edit()
            .putBoolean("onboarded", true).putString("role", "protected").commit()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Settings").performClick()
            openRow("Advanced")
            openRow("Lookup log")
            compose.onNodeWithText("seen.example").assertExists()
            compose.onNodeWithText("Blocked only").performClick()
            compose.onNodeWithText("seen.example").assertDoesNotExist()
            compose.onAllNodes(hasText("Allow") and hasAnySibling(hasText("www.adult.example"))).onFirst().performClick()
            compose.waitForIdle()
            assertTrue(VpnRuntime.userRules().any { it.pattern == "www.adult.example" })
            compose.onNodeWithText("Everything").performClick()
            // Report opens a confirmation, and Block adds seen.example to the reported sites.
            compose.onNode(hasText("Report") and hasAnySibling(hasText("seen.example"))).performClick()
            compose.onNodeWithText("Block").performClick()
            compose.waitForIdle()
            assertTrue("seen.example" in VpnRuntime.reportedSites)
        }
    }

    private fun openRow(heading: String) {
        // Scrolls the heading into view first, since a row off-screen may not exist in the tree to
        // click.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(heading))
        compose.onNode(hasText("Open") and hasAnySibling(hasText(heading))).performClick()
    }

    /**
     * The tunnel's notification is read by id 1.
     */
    private fun notification(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)

    private fun <T> waitFor(get: () -> T?): T {
        // Polls up to 250 times, 20 ms apart, which is about 5 s. One last try follows before the
        // AssertionError.
        repeat(250) { get()?.let { return it }; Thread.sleep(20) }
        return get() ?: throw AssertionError("condition not met in 5 s")
    }

    private fun ip(text: String): InetAddress = InetAddress.getByName(text)

    /**
     * Writes one DNS query into the tun and reads the answer packet: checks that it goes back to
     * the asker with valid checksums and the query's id and question, and returns its address.
     */
    private fun ask(name: String, type: Int = 1, v6: Boolean = false): InetAddress? {
        val id = nextId++
        val query = ByteArrayOutputStream().also { out ->
            DataOutputStream(out).apply {
                // Header words: id; flags 0x0100, which sets recursion desired; one question; no
                // answers; and, as one zero int, no authority or extra records.
                writeShort(id); writeShort(0x0100); writeShort(1); writeShort(0); writeInt(0)
                // Each label is written as its length and then its bytes. "example.org" becomes 7
                // "example", 3 "org" and a closing 0, which is 13 bytes.
                name.split('.').forEach { writeByte(it.length); writeBytes(it) }
                writeByte(0); writeShort(type); writeShort(1)
            }
        }.toByteArray()
        val phone = ip(if (v6) BlockerVpnService.TUN_ADDRESS_V6 else BlockerVpnService.TUN_ADDRESS).address
        val resolver = ip(if (v6) BlockerVpnService.FAKE_RESOLVER_V6 else BlockerVpnService.FAKE_RESOLVER).address
        val peer = ShadowTunBuilder.peer
        // The packet goes from the tun address to the fake resolver's port 53. For "example.org"
        // it is 12 + 13 + 4 = 29 DNS bytes, 37 UDP bytes and 57 bytes of IPv4.
        peer.write(ByteBuffer.wrap(ipUdp(phone, resolver, 40000 + id % 1000, 53, query)))
        val reply = DatagramPacket(ByteArray(4096), 4096)
        // The 5 s timeout makes a missing reply fail the test instead of hanging it.
        peer.socket().apply { soTimeout = 5000 }.receive(reply)
        val p = reply.data.copyOf(reply.length)
        // Both header sizes here assume no IPv4 options. In each case the source and destination
        // addresses are the header's last 2 × width bytes.
        val header = if (v6) 40 else 20
        val width = phone.size
        // The reply must come back swapped: from the resolver to the phone, from port 53 to the
        // query's source port.
        assertArrayEquals(resolver, p.copyOfRange(header - 2 * width, header - width))
        assertArrayEquals(phone, p.copyOfRange(header - width, header))
        assertEquals(listOf(53, 40000 + id % 1000), listOf(u16(p, header), u16(p, header + 2)))
        // A correct checksum makes the folded sum over the header 0xffff, so checksum returns 0.
        // IPv6 has no header checksum.
        if (!v6) assertEquals(0, checksum(p, 0, 20))
        // The UDP checksum is checked the same way, with the pseudo-header sum as the starting
        // value.
        assertEquals(0, checksum(p, header, p.size - header, pseudo(p, header, width)))
        // The DNS message starts after the 8-byte UDP header.
        val dns = p.copyOfRange(header + 8, p.size)
        assertEquals(id, u16(dns, 0))
        // Everything after the 12-byte header, up to the query's length, is the question, which
        // must be echoed unchanged.
        assertArrayEquals(query.copyOfRange(12, query.size), dns.copyOfRange(12, query.size))
        // Answers start where the question ended. Their count is the 16-bit field at offset 6.
        var i = query.size
        repeat(u16(dns, 6)) {
            // Skips labels until either the root 0 or a compression pointer, whose top two bits
            // are both set. A pointer takes 2 bytes and the root byte takes 1.
            while (dns[i].toInt() != 0 && dns[i].toInt() and 0xC0 != 0xC0) i += dns[i] + 1
            i += if (dns[i].toInt() == 0) 1 else 2
            // After the name come type, class, TTL and a 2-byte data length at offset 8, then the
            // data at offset 10. The first record of the asked type is returned, and others are
            // skipped.
            if (u16(dns, i) == type) return InetAddress.getByAddress(dns.copyOfRange(i + 10, i + 10 + u16(dns, i + 8)))
            i += 10 + u16(dns, i + 8)
        }
        return null
    }

    private fun ipUdp(src: ByteArray, dst: ByteArray, sport: Int, dport: Int, payload: ByteArray): ByteArray {
        val v6 = src.size == 16
        val header = if (v6) 40 else 20
        val b = ByteBuffer.allocate(header + 8 + payload.size)
        // For IPv6: version 6 with zero class and flow, payload length equal to the UDP length,
        // next header 17 and hop limit 64. For IPv4: 0x45 for version 4 and a 20-byte header,
        // total length, zero id and fragment fields, TTL 64, protocol 17 and a zero checksum for
        // now.
        if (v6) b.putInt(0x60000000).putShort((8 + payload.size).toShort()).put(17).put(64)
        else b.put(0x45).put(0).putShort(b.capacity().toShort()).putInt(0).put(64).put(17).putShort(0)
        b.put(src).put(dst).putShort(sport.toShort()).putShort(dport.toShort())
            .putShort((8 + payload.size).toShort()).putShort(0).put(payload)
        val p = b.array()
        // Both checksum fields are still zero when summed, as the sums require. putShort with an
        // index writes in place without moving the buffer's position.
        if (!v6) b.putShort(10, checksum(p, 0, 20).toShort())
        b.putShort(header + 6, checksum(p, header, p.size - header, pseudo(p, header, src.size)).toShort())
        return p
    }

    /**
     * Reads a big-endian unsigned 16-bit value.
     */
    private fun u16(b: ByteArray, at: Int) = (b[at].toInt() and 0xff shl 8) or (b[at + 1].toInt() and 0xff)

    /** The UDP pseudo-header sum: both addresses, protocol 17 and the UDP length. */
    private fun pseudo(p: ByteArray, header: Int, width: Int): Long =
        sum(p, header - 2 * width, 2 * width) + 17 + (p.size - header)

    private fun sum(b: ByteArray, from: Int, length: Int): Long =
        (0 until length step 2).sumOf { k -> ((b[from + k].toInt() and 0xff) shl 8 or (if (k + 1 < length) b[from + k + 1].toInt() and 0xff else 0)).toLong() }

    private fun checksum(b: ByteArray, from: Int, length: Int, initial: Long = 0): Int {
        var s = sum(b, from, length) + initial
        // Folds carries back in until the sum fits 16 bits, then complements it. For example,
        // 0x1fffe folds to 0xffff and gives 0.
        while (s > 0xffff) s = (s and 0xffff) + (s shr 16)
        return s.toInt().inv() and 0xffff
    }
}
