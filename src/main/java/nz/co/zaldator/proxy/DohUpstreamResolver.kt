package nz.co.zaldator.proxy

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Sends DNS queries upstream as DNS-over-HTTPS: a POST with an `application/dns-message` body.
 * The response body is the raw upstream reply.
 *
 * Each query runs under [timeoutMillis]. The resolver counts consecutive failures and, after
 * [failureThreshold] of them, opens a circuit breaker: for [circuitOpenMillis] every query goes
 * straight to [fallback] instead of trying DoH again. Any query that DoH fails to answer is also
 * handed to [fallback].
 */
class DohUpstreamResolver(
    private val endpoint: String,
    private val fallback: UpstreamResolver,
    private val timeoutMillis: Int = DEFAULT_TIMEOUT_MILLIS,
    private val failureThreshold: Int = DEFAULT_FAILURE_THRESHOLD,
    private val circuitOpenMillis: Long = DEFAULT_CIRCUIT_OPEN_MILLIS,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val openConnection: (String) -> HttpURLConnection = { URL(it).openConnection() as HttpURLConnection },
) : UpstreamResolver {

    // Consecutive DoH failures since the last success, and the epoch-millis the circuit stays open
    // until. Atomics so concurrent resolves agree without a lock.
    private val consecutiveFailures = AtomicInteger()
    private val circuitOpenUntil = AtomicLong()

    // Lifetime counters reported by [stats].
    private val served = AtomicLong()
    private val failed = AtomicLong()
    private val fellBack = AtomicLong()
    private val circuitTrips = AtomicLong()

    /** True while the breaker is open — queries are going straight to the fallback. */
    fun isCircuitOpen(): Boolean = clock() < circuitOpenUntil.get()

    override fun resolve(query: ByteArray, offset: Int, length: Int, response: ByteArray): Int {
        // While open, DoH isn't attempted and no failures are counted.
        if (isCircuitOpen()) {
            fellBack.incrementAndGet()
            return fallback.resolve(query, offset, length, response)
        }
        val answered = post(query, offset, length, response)
        if (answered > 0) {
            consecutiveFailures.set(0)
            served.incrementAndGet()
            return answered
        }
        failed.incrementAndGet()
        if (consecutiveFailures.incrementAndGet() >= failureThreshold) {
            // DoH just failed [failureThreshold] times in a row — stop trying it for a while.
            circuitOpenUntil.set(clock() + circuitOpenMillis)
            // Resetting on trip means that after the circuit closes, another full
            // [failureThreshold] of failures is needed to reopen it.
            consecutiveFailures.set(0)
            circuitTrips.incrementAndGet()
        }
        fellBack.incrementAndGet()
        return fallback.resolve(query, offset, length, response)
    }

    /** POSTs the query to the DoH endpoint; returns the byte length read into [response], or -1. */
    private fun post(query: ByteArray, offset: Int, length: Int, response: ByteArray): Int {
        // Any exception, such as a timeout, I/O error or bad URL, maps to -1 and so to the
        // fallback.
        return try {
            val connection = openConnection(endpoint)
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Content-Type", DNS_MESSAGE)
            connection.setRequestProperty("Accept", DNS_MESSAGE)
            connection.setRequestProperty("User-Agent", USER_AGENT)
            // The body is streamed with Content-Length set to [length]. Writing a different number
            // of bytes throws, which becomes a failure.
            connection.setFixedLengthStreamingMode(length)
            try {
                connection.outputStream.use { it.write(query, offset, length) }
                // Redirects aren't followed, so any 3xx reply, like any other non-200 status, is a
                // failure.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return -1
                connection.inputStream.use { input -> readUpTo(input, response) }
            } finally {
                // A disconnect error is ignored so it can't replace the result already computed.
                runCatching { connection.disconnect() }
            }
        } catch (_: Exception) {
            -1
        }
    }

    /** Reads up to [into].size bytes; -1 if the body would exceed it (never silently truncate). */
    private fun readUpTo(input: InputStream, into: ByteArray): Int {
        var total = 0
        while (total < into.size) {
            val read = input.read(into, total, into.size - total)
            if (read < 0) break
            total += read
        }
        // The buffer filled exactly, so probe one more byte. If more is available, the reply
        // doesn't fit and the query fails instead of being cut short. For example, a 512-byte
        // buffer with a 512-byte body hits end of stream and returns 512.
        if (total == into.size && input.read() >= 0) return -1
        // An empty body counts as a failure, so it falls back and counts toward the breaker.
        return if (total == 0) -1 else total
    }

    // Connections are disconnected after each query, so only the fallback needs closing.
    override fun close() {
        runCatching { fallback.close() }
    }

    /** Point-in-time counters. */
    fun stats(): Stats = Stats(served.get(), failed.get(), fellBack.get(), circuitTrips.get(), isCircuitOpen())

    data class Stats(
        val served: Long,
        val failed: Long,
        val fellBack: Long,
        val circuitTrips: Long,
        val circuitOpen: Boolean,
    )

    companion object {
        const val DEFAULT_TIMEOUT_MILLIS = 5_000

        /** Consecutive DoH failures before the breaker opens (skip DoH, go straight to the fallback). */
        const val DEFAULT_FAILURE_THRESHOLD = 3

        /** How long the circuit stays open. */
        const val DEFAULT_CIRCUIT_OPEN_MILLIS = 60_000L

        private const val DNS_MESSAGE = "application/dns-message"
        private const val USER_AGENT = "Bulwark/0.1"
    }
}
