package nz.co.zaldator.vpn

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import nz.co.zaldator.proxy.LookupTally
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone's own calls to the service, made with the phone's token rather than a session:
 * the heartbeat that reports this phone's state, and asking the partners to allow a site.
 *
 * Every call blocks on the calling thread. A failed call is reported as null, never thrown.
 */
class Heartbeat(
    private val serviceUrl: String,
    private val token: String,
    private val timeoutMs: Int,
) {

    /** How the service answered a site request. */
    enum class RequestResult { UNLOCKED, ALREADY_ALLOWED, PENDING }

    /** This phone's state, as one heartbeat reports it. */
    data class Report(
        val name: String,
        /** "ok", "watching" or "stopped". */
        val state: String,
        val adminActive: Boolean,
        val adminDisabledAtMillis: Long?,
        val revokedAtMillis: Long?,
        val entries: Int,
        /** Local allow rules; a rule with subdomains is written as "*.domain". */
        val localAllow: List<String>,
        /** The lookup tally being sent, with site names only when the partners want them. */
        val lookups: LookupTally.Snapshot,
    )

    /**
     * Sends [report] and returns the reply body, the text PhoneReply.parse and
     * SyncedAllowList.parse read; null when the service couldn't be reached or refused it.
     */
    fun report(report: Report): String? {
        val counts = JSONObject()
        report.lookups.counts.forEach { (category, n) -> counts.put(category, n) }
        val sites = JSONArray()
        report.lookups.sites.forEach {
            sites.put(JSONObject().put("domain", it.domain).put("category", it.category))
        }
        val body = JSONObject()
            .put("name", report.name)
            .put("state", report.state)
            .put("uninstallProtection", report.adminActive)
            // JSON null, not a missing key, when the time is unknown.
            .put("uninstallProtectionOffAt", report.adminDisabledAtMillis ?: JSONObject.NULL)
            .put("revokedAt", report.revokedAtMillis ?: JSONObject.NULL)
            .put("entries", report.entries)
            .put("localAllow", JSONArray(report.localAllow))
            .put("lookups", JSONObject().put("counts", counts).put("sites", sites))
        return post("/api/v2/devices/heartbeat", body)
    }

    /**
     * Asks the partners to let [pattern] through. Null when the service couldn't be reached or
     * sent an answer this phone doesn't know.
     */
    fun requestSite(pattern: String, includeSubdomains: Boolean, reason: String): RequestResult? {
        val body = JSONObject().put("domain", pattern).put("subtree", includeSubdomains).put("reason", reason)
        val reply = post("/api/v2/devices/requests", body) ?: return null
        return when (runCatching { JSONObject(reply).optString("result") }.getOrNull()) {
            "unlocked" -> RequestResult.UNLOCKED
            "already-allowed" -> RequestResult.ALREADY_ALLOWED
            "pending" -> RequestResult.PENDING
            else -> null
        }
    }

    /** The reply body of a 2xx answer, or null for anything else. */
    private fun post(path: String, body: JSONObject): String? =
        try {
            val connection = URL(serviceUrl + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = timeoutMs
                connection.readTimeout = timeoutMs
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = connection.responseCode
                if (code in 200..299) connection.inputStream.use { String(it.readBytes()) } else null
            } finally {
                connection.disconnect()
            }
        } catch (error: IOException) {
            null
        }
}
