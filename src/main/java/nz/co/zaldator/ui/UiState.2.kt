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
 * Everything the dashboard renders, captured from [VpnRuntime] and the engine
 * statistics.
 */
data class UiState(
    val running: Boolean,
    val mode: FilterMode,
    val safeSearchEnabled: Boolean,
    val youTubeStrict: Boolean,
    val youTubeRestricted: Boolean,
    val queries: Long,
    val blocked: Long,
    val allowed: Long,
    val blocklistEntries: Int,
    val heapKb: Long,
    val cacheHitRate: Double,
    val categories: List<BlockCategory>,
    val rules: List<AllowRule>,
    val bakedInAllows: Int,
    val logEntries: List<QueryLogEntry>,
    val proxyStats: DnsProxy.Stats,
    val dohStats: DohUpstreamResolver.Stats,
    val deviceOwner: Boolean,
    val serverUrl: String?,
    val paired: Boolean,
    val enrolled: Boolean,
    val pinConfigured: Boolean,
    val hasPartnerPins: Boolean,
    val partnerCount: Int,
    val patrolNames: List<String>,
    val dohEndpoint: String,
    val enrolmentName: String,
    val listsAgeMs: Long?,
    val lastRevokedAtMillis: Long?,
    val pendingRequests: List<String>,
    val reportedSites: Set<String>,
)

/** Captures a snapshot of the current state. */
private fun snapshot(context: Context): UiState {
    val stats = VpnRuntime.engineStats()
    /**
     * Newest success across all stored lists; a zero timestamp means never fetched, so an empty
     * store or all-zero entries give null.
     */
    val lastAge: Long? =
        SharedPreferencesUpdateStore(context).all().values
            .maxOfOrNull { it.lastSuccessMillis }
            ?.takeIf { it > 0L }
    /**
     * Built fresh on every snapshot, so PIN configuration changes show on the next refresh.
     */
    val pinGate = PinGate(SharedPreferencesPinState(context))
    /**
     * heapKb truncates, so 1536 bytes shows as 1. bakedInAllows is the engine's rule count minus
     * user rules, e.g. 40 total with 3 user rules gives 37.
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
        heapKb = stats.blocklistHeapBytes / 1024,
        cacheHitRate = stats.cache.hitRate,
        categories = VpnRuntime.engine.blocklists.categories,
        rules = VpnRuntime.userRules(),
        bakedInAllows = stats.allowRuleCount - VpnRuntime.userRules().size,
        logEntries = VpnRuntime.log.recent(120),
        proxyStats = VpnRuntime.proxyStats(),
        dohStats = VpnRuntime.dohStats(),
        deviceOwner = BulwarkAdminReceiver.isActive(context),
        serverUrl = VpnRuntime.serverUrl,
        paired = VpnRuntime.isPaired,
        enrolled = VpnRuntime.isEnrolled,
        pinConfigured = pinGate.isConfigured,
        hasPartnerPins = pinGate.hasPartnerPins,
        partnerCount = pinGate.partnerCount,
        patrolNames = PatrolNames.load(context),
        dohEndpoint = VpnRuntime.dohEndpoint,
        enrolmentName = PhoneEnrolment.nameFor(context),
        listsAgeMs = lastAge?.let { System.currentTimeMillis() - it },
        lastRevokedAtMillis = VpnRuntime.lastRevokedAtMillis,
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
