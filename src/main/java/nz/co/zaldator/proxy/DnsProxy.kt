package nz.co.zaldator.proxy

import java.io.Closeable
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import nz.co.zaldator.filter.FilterEngine
import nz.co.zaldator.filter.SafeSearchPolicy
import nz.co.zaldator.filter.Verdict
import nz.co.zaldator.net.DnsMessage
import nz.co.zaldator.net.DnsQuery
import nz.co.zaldator.net.IpPacket
import nz.co.zaldator.net.UdpEndpoints
import nz.co.zaldator.net.UdpHeader
import nz.co.zaldator.net.UdpReply

/**
 * Reads IP packets from the channel, decides what to do with each DNS query, and writes responses back.
 *
 * Parsing and deciding run on the thread that calls [run]. Upstream round trips block, so they are
 * handed to a small worker pool; a task the full pool rejects is counted as overloaded and dropped.
 */
class DnsProxy(
    private val engine: FilterEngine,
    private val upstream: UpstreamResolver,
    private val channel: PacketChannel,
    private val log: QueryLog = QueryLog(),
    /**
     * Read per query, so flipping block-vs-observe never restarts the tunnel. The flag changes how a
     * block is answered, not which packets get read or how they get back out the write end.
     */
    private val mode: () -> FilterMode = { FilterMode.ENFORCE },
    /** Read per query, so switching SafeSearch on never restarts the tunnel either. */
    private val safeSearch: () -> SafeSearchPolicy = { SafeSearchPolicy.DISABLED },
    workerCount: Int = DEFAULT_WORKERS,
    private val clock: () -> Long = System::currentTimeMillis,
    /**
     * Whether the filter rules have been loaded. DNS queries arriving before then are dropped, for at
     * most [maxHoldMillis] after [run] starts.
     */
    private val ready: () -> Boolean = { true },
    /**
     * How long after [run] starts queries are dropped while [ready] is false; after that they are
     * handled regardless.
     */
    private val maxHoldMillis: Long = DEFAULT_MAX_HOLD_MILLIS,
) : Closeable {

    private val running = AtomicBoolean(false)

    @Volatile
    private var startedAtMillis = 0L

    @Volatile
    private var readySeen = false

    private val packetsRead = AtomicLong()
    private val blocked = AtomicLong()
    private val forwarded = AtomicLong()
    private val dropped = AtomicLong()

    /** Reads that did not parse as an IP packet. */
    private val droppedNotIp = AtomicLong()

    /** IP packets that are not UDP. */
    private val droppedNotUdp = AtomicLong()

    /** UDP, just not to port 53. */
    private val droppedWrongPort = AtomicLong()
    private val droppedWriteFailed = AtomicLong()

    /** DNS that arrived before the filter was ready. */
    private val droppedNotReady = AtomicLong()
    private val upstreamFailures = AtomicLong()

    /** Worker tasks rejected because every worker was busy and the queue was full. */
    private val overloaded = AtomicLong()

    /** Upstream answered, but by more than [MAX_DNS_PAYLOAD]. */
    private val oversized = AtomicLong()

    /** Address queries answered with a SafeSearch target's address. */
    private val rewritten = AtomicLong()

    /** Rewrites whose target would not resolve; the query is relayed unfiltered instead. */
    private val rewriteFailures = AtomicLong()

    // Each worker thread allocates four MAX_PACKET arrays once and keeps them.
    private val workerBuffers = ThreadLocal.withInitial { WorkerBuffers() }
    // Core and maximum size are equal, so at most workerCount tasks run and 256 more wait; with
    // the defaults the 265th outstanding task is rejected.
    private val workers = ThreadPoolExecutor(
        workerCount,
        workerCount,
        30,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(QUEUE_CAPACITY),
        ThreadFactory { runnable ->
            Thread(runnable, "bulwark-upstream").apply { isDaemon = true }
        },
        RejectedExecutionHandler { _, _ -> overloaded.incrementAndGet() },
    ).apply { allowCoreThreadTimeOut(true) }

    /** Resolved SafeSearch target addresses, keyed by target and query type. */
    private val targetAddresses = ConcurrentHashMap<String, CachedAddress>()

    /** The counters collected so far. */
    fun stats(): Stats = Stats(
        packetsRead = packetsRead.get(),
        blocked = blocked.get(),
        forwarded = forwarded.get(),
        dropped = dropped.get(),
        droppedNotIp = droppedNotIp.get(),
        droppedNotUdp = droppedNotUdp.get(),
        droppedWrongPort = droppedWrongPort.get(),
        droppedWriteFailed = droppedWriteFailed.get(),
        droppedNotReady = droppedNotReady.get(),
        upstreamFailures = upstreamFailures.get(),
        overloaded = overloaded.get(),
        oversizedResponses = oversized.get(),
        rewritten = rewritten.get(),
        rewriteFailures = rewriteFailures.get(),
    )

    fun getLog(): QueryLog = log

    /** Blocks the calling thread. Returns when the channel closes or [stop] is called. */
    fun run() {
        // A second call while already running returns at once instead of reading the same channel
        // twice.
        if (!running.compareAndSet(false, true)) return
        // The readiness hold is measured from here.
        startedAtMillis = clock()

        // Allocated once per run and reused for every packet; only this thread touches them.
        val packetBuffer = ByteArray(MAX_PACKET)
        val packet = IpPacket()
        val udp = UdpHeader()
        val query = DnsQuery()
        val dnsScratch = ByteArray(MAX_PACKET)
        val packetScratch = ByteArray(MAX_PACKET)

        try {
            while (running.get()) {
                val read = try {
                    channel.read(packetBuffer)
                } catch (e: Exception) {
                    // The fd was closed out from under us. That is how shutdown works.
                    break
                }
                // A read of zero or less means the channel has ended.
                if (read <= 0) break

                packetsRead.incrementAndGet()
                handle(packetBuffer, read, packet, udp, query, dnsScratch, packetScratch)
            }
        } finally {
            // Cleared however the loop ends, so a later run can start again.
            running.set(false)
        }
    }

    /** Drops, blocks, rewrites or forwards one packet read from the channel. */
    private fun handle(
        buffer: ByteArray,
        length: Int,
        packet: IpPacket,
        udp: UdpHeader,
        query: DnsQuery,
        dnsScratch: ByteArray,
        packetScratch: ByteArray,
    ) {
        if (!packet.parse(buffer, length)) {
            droppedNotIp.incrementAndGet()
            dropped.incrementAndGet()
            return
        }
        if (!udp.parse(packet)) {
            droppedNotUdp.incrementAndGet()
            dropped.incrementAndGet()
            return
        }
        if (udp.destinationPort != UdpHeader.PORT_DNS) {
            droppedWrongPort.incrementAndGet()
            dropped.incrementAndGet()
            return
        }

        // Checked after the cheap IP and UDP checks, but before the query is parsed.
        if (!isReady()) {
            droppedNotReady.incrementAndGet()
            dropped.incrementAndGet()
            return
        }

        // A UDP/53 payload that does not parse as a query is forwarded rather than dropped: never break
        // DNS for something we merely fail to understand.
        if (!DnsMessage.parseQuery(buffer, udp.payloadOffset, udp.payloadLength, query)) {
            // No name or type is known for an unparsed payload, so type 0 stands in and nothing is
            // logged for it.
            forward(packet, udp, buffer, name = null, type = 0)
            return
        }

        val verdict = engine.decide(query.name)
        if (verdict is Verdict.Blocked) {
            onBlocked(verdict, packet, udp, buffer, query, dnsScratch, packetScratch)
            return
        }

        // SafeSearch only redirects an answer that was coming anyway, and only for a query that
        // actually asks for an address.
        val rewriteTo = if (query.isAddressQuery) {
            safeSearch().targetFor(query.name)
        } else {
            null
        }
        if (rewriteTo != null) {
            // Logged before the worker runs, so a rewrite whose target fails to resolve leaves
            // this entry and an UPSTREAM_FAILED one.
            record(query, Outcome.REWRITTEN, rewriteTo)
            rewrite(packet, udp, buffer, query, rewriteTo)
            return
        }

        // A verdict that is neither blocked nor allowed is logged as a plain forward.
        if (verdict is Verdict.Allowed) {
            // Shows which rule let the name through.
            record(query, Outcome.ALLOWED_BY_RULE, verdict.rule.pattern)
        } else {
            record(query, Outcome.FORWARDED, detail = null)
        }
        forward(packet, udp, buffer, query.name, query.type)
    }

    /**
     * Answer an address query with the address of its SafeSearch target.
     *
     * A worker does the upstream round trip, so that the packet read loop never waits on the network.
     */
    private fun rewrite(
        packet: IpPacket,
        udp: UdpHeader,
        buffer: ByteArray,
        query: DnsQuery,
        target: String,
    ) {
        // Captured on the read thread before handing off, because packet, udp, buffer and query
        // are all reused for the next packet before the worker runs.
        val endpoints = UdpEndpoints.capture(packet, udp)
        val request = buffer.copyOfRange(udp.payloadOffset, udp.payloadOffset + udp.payloadLength)
        val type = query.type
        val name = query.name

        // A task the full pool rejects only bumps the overloaded counter and execute returns
        // normally, so that query gets no answer at all.
        workers.execute {
            val buffers = workerBuffers.get()!!

            val address = resolveTarget(target, type, buffers)
            if (address == null) {
                // The target would not resolve: answer the query unfiltered instead.
                rewriteFailures.incrementAndGet()
                log.record(QueryLogEntry(clock(), name, type, Outcome.UPSTREAM_FAILED, target))
                relay(endpoints, request, buffers)
                return@execute
            }

            // Re-parse the copied request so the response can be built from it.
            if (!DnsMessage.parseQuery(request, 0, request.size, buffers.query)) return@execute
            val rebuilt = DnsMessage.buildAddressResponse(
                request, 0, buffers.query, address, buffers.response,
            )
            // A negative length means the response could not be built; the query goes unanswered
            // and no counter moves.
            if (rebuilt < 0) return@execute
            val length = UdpReply.build(endpoints, buffers.response, 0, rebuilt, buffers.packet)
            if (length < 0) return@execute

            // Counted as rewritten only once the packet is actually written.
            runCatching { channel.write(buffers.packet, length) }
                .onSuccess { rewritten.incrementAndGet() }
                .onFailure {
                    droppedWriteFailed.incrementAndGet()
                    dropped.incrementAndGet()
                }
        }
    }

    /**
     * The address `target` resolves to, asked of upstream and cached for [TARGET_CACHE_MILLIS].
     */
    private fun resolveTarget(target: String, type: Int, buffers: WorkerBuffers): ByteArray? {
        // Each query type gets its own entry, so "t|1" and "t|28" cache separately.
        val key = "$target|$type"
        // An expired entry stays in the map until a fresh lookup overwrites it.
        targetAddresses[key]?.let { if (clock() < it.expiresAtMillis) return it.address }

        val question = DnsMessage.buildQuery(target, type, transactionId = TARGET_QUERY_ID, out = buffers.scratch)
        if (question < 0) return null

        val length = upstream.resolve(buffers.scratch, 0, question, buffers.targetResponse)
        if (length <= 0) return null

        // Anything but an A record here wants an IPv6 address.
        val width = if (type == DnsMessage.TYPE_A) 4 else 16
        val address = ByteArray(width)
        if (!DnsMessage.firstAddressRecord(buffers.targetResponse, 0, length, type, address)) return null

        // Only successful lookups are cached; a failed target is asked of upstream again on the
        // next query.
        targetAddresses[key] = CachedAddress(address, clock() + TARGET_CACHE_MILLIS)
        return address
    }

    /** Give up on the filter for this query and answer it the way an unfiltered forward would have. */
    private fun relay(endpoints: UdpEndpoints, request: ByteArray, buffers: WorkerBuffers) {
        val length = upstream.resolve(request, 0, request.size, buffers.response)
        // An oversized answer counts as an upstream failure here, not as oversized.
        if (length <= 0 || length > MAX_DNS_PAYLOAD) {
            upstreamFailures.incrementAndGet()
            return
        }
        val packetLength = UdpReply.build(endpoints, buffers.response, 0, length, buffers.packet)
        if (packetLength >= 0) {
            runCatching { channel.write(buffers.packet, packetLength) }
                .onSuccess { forwarded.incrementAndGet() }
                .onFailure {
                    droppedWriteFailed.incrementAndGet()
                    dropped.incrementAndGet()
                }
        }
    }

    // Observe mode forwards the real answer and only records that the name would have been blocked.
    private fun onBlocked(
        verdict: Verdict.Blocked,
        packet: IpPacket,
        udp: UdpHeader,
        buffer: ByteArray,
        query: DnsQuery,
        dnsScratch: ByteArray,
        packetScratch: ByteArray,
    ) {
        // Mode is read per query, so a switch takes effect on the next packet.
        if (mode() == FilterMode.OBSERVE) {
            record(query, Outcome.WOULD_BLOCK, verdict.category)
            forward(packet, udp, buffer, query.name, query.type)
            return
        }

        // Built and written on the read thread, so the shared buffer and scratch arrays need no
        // copy here.
        val responseLength = DnsMessage.buildBlockedResponse(buffer, udp.payloadOffset, query, dnsScratch)
        if (responseLength < 0) {
            dropped.incrementAndGet()
            return
        }
        val length = UdpReply.build(packet, udp, dnsScratch, 0, responseLength, packetScratch)
        if (length < 0) {
            dropped.incrementAndGet()
            return
        }

        runCatching { channel.write(packetScratch, length) }
            .onSuccess {
                blocked.incrementAndGet()
                // Recorded only after the write succeeds; a failed write leaves no log entry.
                record(query, Outcome.BLOCKED, verdict.category)
            }
            .onFailure {
                droppedWriteFailed.incrementAndGet()
                dropped.incrementAndGet()
            }
    }

    /**
     * Send the query upstream on a worker and write the answer back.
     *
     * `name` is null for payloads that did not parse as a query; an upstream failure for those is
     * counted but not logged.
     */
    private fun forward(packet: IpPacket, udp: UdpHeader, buffer: ByteArray, name: String?, type: Int) {
        val endpoints = UdpEndpoints.capture(packet, udp)

        // Copied because this buffer is reused for the next packet before the worker runs.
        val request = buffer.copyOfRange(udp.payloadOffset, udp.payloadOffset + udp.payloadLength)

        workers.execute {
            // Each worker thread has its own buffers, so concurrent tasks never write the same
            // arrays.
            val buffers = workerBuffers.get()
            val length = upstream.resolve(request, 0, request.size, buffers.response)
            if (length <= 0) {
                upstreamFailures.incrementAndGet()
                if (name != null) {
                    log.record(QueryLogEntry(clock(), name, type, Outcome.UPSTREAM_FAILED))
                }
                return@execute
            }

            // Too large to fit in a reply packet together with its headers; dropped.
            if (length > MAX_DNS_PAYLOAD) {
                oversized.incrementAndGet()
                return@execute
            }

            val packetLength = UdpReply.build(endpoints, buffers.response, 0, length, buffers.packet)
            if (packetLength < 0) {
                dropped.incrementAndGet()
                return@execute
            }

            runCatching { channel.write(buffers.packet, packetLength) }
                .onSuccess { forwarded.incrementAndGet() }
                .onFailure {
                    droppedWriteFailed.incrementAndGet()
                    dropped.incrementAndGet()
                }
        }
    }

    private fun record(query: DnsQuery, outcome: Outcome, detail: String?) {
        log.record(QueryLogEntry(clock(), query.name, query.type, outcome, detail))
    }

    /** Safe to call from another thread to end [run]. */
    fun stop() {
        // Cleared before closing, so the loop sees it is stopped when the read fails.
        running.set(false)
        // Closing the fd is what actually unblocks the read above.
        runCatching { channel.close() }
    }

    override fun close() {
        stop()
        // Running workers are interrupted and queued tasks are discarded, so their queries are
        // never answered.
        workers.shutdownNow()
        // A failure closing upstream does not stop close from returning.
        runCatching { upstream.close() }
    }

    /**
     * Wait until no worker task is running or queued, for at most `timeoutMillis`.
     * Returns whether that point was reached.
     */
    fun awaitQuiescence(timeoutMillis: Long = 5_000): Boolean {
        // nanoTime keeps the deadline independent of the injected clock.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        while (System.nanoTime() < deadline) {
            // Both values are read separately, so this is a snapshot rather than a guarantee.
            if (workers.activeCount == 0 && workers.queue.isEmpty()) return true
            Thread.sleep(5)
        }
        return false
    }

    /**
     * Sticky once true: after the filter is ready, or [maxHoldMillis] after [run] started, queries are
     * never dropped for readiness again.
     */
    private fun isReady(): Boolean {
        if (readySeen) return true
        // With the default 15000 ms hold and a start at 1000, a query at 16000 gives 15000, which
        // is not below the hold, so it passes even if the rules never loaded.
        if (!ready() && clock() - startedAtMillis < maxHoldMillis) {
            return false
        }
        // From here on ready() is never consulted again.
        readySeen = true
        return true
    }

    /** Sized for the worst case: the largest payload we will forward plus its UDP/IP headers. */
    private class WorkerBuffers {
        val response = ByteArray(MAX_PACKET)
        val packet = ByteArray(MAX_PACKET)
        val scratch = ByteArray(MAX_PACKET)
        val targetResponse = ByteArray(MAX_PACKET)
        val query = DnsQuery()
    }

    private class CachedAddress(val address: ByteArray, val expiresAtMillis: Long)

    data class Stats(
        val packetsRead: Long,
        val blocked: Long,
        val forwarded: Long,
        val dropped: Long,
        val droppedNotIp: Long,
        val droppedNotUdp: Long,
        val droppedWrongPort: Long,
        val droppedWriteFailed: Long,
        val droppedNotReady: Long,
        val upstreamFailures: Long,
        val overloaded: Long,
        val oversizedResponses: Long,
        val rewritten: Long,
        val rewriteFailures: Long,
    )

    companion object {
        const val MAX_PACKET = 4096
        const val DEFAULT_WORKERS = 8
        private const val QUEUE_CAPACITY = 256

        /** Upper bound on how long queries are dropped while the filter is not ready. */
        const val DEFAULT_MAX_HOLD_MILLIS = 15_000L

        /**
         * The largest DNS payload relayed back; leaves room in [MAX_PACKET] for the IP and UDP headers.
         */
        const val MAX_DNS_PAYLOAD = 4048

        /** How long a resolved SafeSearch target address is reused. */
        private const val TARGET_CACHE_MILLIS = 5L * 60 * 1000

        /** Id of the queries sent upstream for SafeSearch targets. */
        private const val TARGET_QUERY_ID = 0x4D42
    }
}
