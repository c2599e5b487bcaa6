package nz.co.zaldator.ui

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import kotlinx.coroutines.delay

import nz.co.zaldator.SharedPreferencesUpdateStore
import nz.co.zaldator.account.PhoneEnrolment
import nz.co.zaldator.filter.AllowRule
import nz.co.zaldator.filter.BlockCategory
import nz.co.zaldator.filter.PinGate
import nz.co.zaldator.proxy.DnsProxy
import nz.co.zaldator.proxy.DohUpstreamResolver
import nz.co.zaldator.proxy.FilterMode
import nz.co.zaldator.proxy.QueryLogEntry
import nz.co.zaldator.vpn.BulwarkAdminReceiver
import nz.co.zaldator.vpn.SharedPreferencesPinState
import nz.co.zaldator.vpn.VpnRuntime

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

/**
 * The YouTube setting as one level: Restricted Mode off is OFF whatever the strict flag says;
 * otherwise the strict flag picks STRICT over STANDARD.
 */
val UiState.youTubeLevel: YouTubeLevel
    get() = when {
        !youTubeRestricted -> YouTubeLevel.OFF
        youTubeStrict -> YouTubeLevel.STRICT
        else -> YouTubeLevel.STANDARD
    }

/** Captures a snapshot of the current state. */
private fun snapshot(context: Context): UiState {
    val stats = VpnRuntime.engineStats()
    /**
     * Newest success across all stored lists; a zero timestamp means never fetched, so an empty
     * store or all-zero entries give null.
     */
    val lastSuccessMillis: Long? =
        SharedPreferencesUpdateStore(context).all().values
            .maxOfOrNull { it.lastSuccessMillis }
            ?.takeIf { it > 0L }
    /**
     * Built fresh on every snapshot, so PIN configuration changes show on the next refresh.
     */
    val pinGate = PinGate(SharedPreferencesPinState(context))
    /**
     * heapKilobytes truncates, so 1536 bytes shows as 1. builtinRuleCount is the engine's rule
     * count minus user rules, e.g. 40 total with 3 user rules gives 37.
     */
    return UiState(
        running = VpnRuntime.isRunning,
        mode = VpnRuntime.mode,
        safeSearchEnabled = VpnRuntime.safeSearch.enabled,
        youTubeStrict = VpnRuntime.safeSearch.youTubeStrict,
        youTubeRestricted = VpnRuntime.safeSearch.youTubeRestricted,
        queries = stats.queries,
        blocked = stats.blocked,
        allowed = stats.allowed,
        blocklistEntries = stats.blocklistEntries,
        heapKilobytes = stats.blocklistHeapBytes / 1024,
        cacheHitRate = stats.cache.hitRate,
        categories = VpnRuntime.engine.blocklists.categories,
        userRules = VpnRuntime.userRules(),
        builtinRuleCount = stats.allowRuleCount - VpnRuntime.userRules().size,
        recent = VpnRuntime.log.recent(120),
        proxy = VpnRuntime.proxyStats(),
        doh = VpnRuntime.dohStats(),
        adminActive = BulwarkAdminReceiver.isActive(context),
        serverUrl = VpnRuntime.serverUrl,
        paired = VpnRuntime.isPaired,
        enrolled = VpnRuntime.isEnrolled,
        locked = pinGate.isConfigured,
        hasPartnerPins = pinGate.hasPartnerPins,
        partnerCount = pinGate.partnerCount,
        partnerNames = PatrolNames.load(context),
        dohEndpoint = VpnRuntime.dohEndpoint,
        deviceName = PhoneEnrolment.nameFor(context),
        listsCheckedAgoMillis = lastSuccessMillis?.let { System.currentTimeMillis() - it },
        revokedAtMillis = VpnRuntime.lastRevokedAtMillis,
        pendingRequests = VpnRuntime.pendingRequests,
        reportedSites = VpnRuntime.reportedSites,
    )
}

/**
 * Observes the runtime: refreshes once a second and immediately on any
 * state change reported through the [VpnRuntime] listener registry.
 */
@Composable
fun rememberUiState(context: Context): State<UiState> {
    // Seeded with a real snapshot so the first frame never renders an empty state.
    val state = remember { mutableStateOf(snapshot(context)) }

    // The keyed-on-Unit loop runs for as long as this call stays composed and is cancelled when it
    // leaves.
    LaunchedEffect(Unit) {
        while (true) {
            state.value = snapshot(context)
            // The once-a-second poll keeps counters and list age current even when no change
            // listener fires.
            delay(1_000)
        }
    }

    DisposableEffect(Unit) {
        // The same lambda instance must be passed to removal, so it is held in a local.
        val listener: () -> Unit = { state.value = snapshot(context) }
        VpnRuntime.addChangeListener(listener)
        onDispose { VpnRuntime.removeChangeListener(listener) }
    }

    // Read-only view so callers cannot write the state back.
    return remember {
        object : State<UiState> {
            override val value: UiState
                get() = state.value
        }
    }
}
