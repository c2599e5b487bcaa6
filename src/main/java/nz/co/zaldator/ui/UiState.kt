package nz.co.zaldator.ui

import nz.co.zaldator.filter.AllowRule
import nz.co.zaldator.filter.BlockCategory
import nz.co.zaldator.proxy.DnsProxy
import nz.co.zaldator.proxy.DohUpstreamResolver
import nz.co.zaldator.proxy.FilterMode
import nz.co.zaldator.proxy.QueryLogEntry

/**
 * Everything the dashboard draws, as plain data.
 */
data class UiState(
    val running: Boolean = false,
    val mode: FilterMode = FilterMode.ENFORCE,
    val safeSearchEnabled: Boolean = true,
    val youTubeStrict: Boolean = false,
    val youTubeRestricted: Boolean = true,

    val queries: Long = 0,
    val blocked: Long = 0,
    val allowed: Long = 0,
    val blocklistEntries: Int = 0,
    val heapKilobytes: Long = 0,
    val cacheHitRate: Double = 0.0,

    val categories: List<BlockCategory> = emptyList(),
    val userRules: List<AllowRule> = emptyList(),
    val builtinRuleCount: Int = 0,

    val recent: List<QueryLogEntry> = emptyList(),

    val proxy: DnsProxy.Stats? = null,
    val doh: DohUpstreamResolver.Stats? = null,

    val adminActive: Boolean = false,
    val serverUrl: String? = null,

    val paired: Boolean = false,
    /** When set, decisions belong to the partners rather than the admin. */
    val enrolled: Boolean = false,

    val locked: Boolean = false,
    val hasPartnerPins: Boolean = false,

    val partnerCount: Int = 0,
    val partnerNames: List<String> = emptyList(),

    val dohEndpoint: String? = null,
    val deviceName: String = "phone",
    /** Millis since the lists were last checked; null = unknown. */
    val listsCheckedAgoMillis: Long? = null,
    /** Millis of the revocation, if any; null otherwise. */
    val revokedAtMillis: Long? = null,
    /** Site requests still waiting for a decision. */
    val pendingRequests: List<String> = emptyList(),
    /** Blocked names already reported, so the row can show a sent-tick instead of
     *  offering the report again. */
    val reportedSites: Set<String> = emptySet(),
) {
    /**
     * Depends only on enrolled; being paired without enrolment still names the admin.
     */
    val decider: String get() = if (enrolled) "your partners" else "your admin"

    val statusLabel: String get() = when {
        // Checked before mode, so a stopped proxy never reads "Protected" even while mode is still
        // ENFORCE.
        !running -> "Not protected"
        mode == FilterMode.ENFORCE -> "Protected"
        else -> "Watching only"
    }
    /** The status panel's sub-line; it has to be true in every state. */
    val statusDetail: String get() = when {
        // Takes priority over mode for the same reason as statusLabel, since nothing is filtered
        // while stopped.
        !running -> "Flags down. Nothing is blocked."
        // Any mode other than ENFORCE gets the watching line, matching statusLabel's else branch,
        // so the label and sub-line never disagree.
        mode != FilterMode.ENFORCE -> "Half-mast: watching, not blocking."
        else -> "You're between the flags."
    }
}
