package nz.co.zaldator.vpn

import nz.co.zaldator.filter.AllowRule
import nz.co.zaldator.filter.AllowRuleIndex
import nz.co.zaldator.filter.AllowSource
import nz.co.zaldator.filter.BlockCategoryBuilder
import nz.co.zaldator.filter.BlocklistStore
import nz.co.zaldator.filter.BuiltinAllowRules
import nz.co.zaldator.filter.FilterEngine
import nz.co.zaldator.filter.SafeSearchPolicy
import nz.co.zaldator.proxy.DnsProxy
import nz.co.zaldator.proxy.DohUpstreamResolver
import nz.co.zaldator.proxy.FilterMode
import nz.co.zaldator.proxy.LookupTally
import nz.co.zaldator.proxy.QueryLog

/**
 * Process-wide filter state shared by the VPN service and the UI: the [FilterEngine],
 * the allow rules, the blocklists and the persisted settings.
 *
 * The state hydrates from [SettingsStore] when [bind] is first called, and every
 * change is written back to it from then on.
 */
object VpnRuntime {

    /** True while the VPN is running. */
    @Volatile
    var isRunning: Boolean = false
        internal set

    @Volatile
    var engine: FilterEngine = FilterEngine(allowRules = AllowRuleIndex.of(BuiltinAllowRules.rules()))
        private set

    /** The active DNS proxy, or null while none is running. */
    @Volatile
    internal var proxy: DnsProxy? = null

    /** Whether the device admin is active. */
    @Volatile
    var adminActive: Boolean = false

    /** When the device admin was disabled, if known. */
    @Volatile
    var adminDisabledAtMillis: Long? = null

    /** Epoch-millis of the most recent VPN revocation, or null if there was none. */
    @Volatile
    var lastRevokedAtMillis: Long? = null
        internal set

    /** The active DNS-over-HTTPS resolver, or null while none is running. */
    @Volatile
    internal var doh: DohUpstreamResolver? = null

    /** The chosen DNS-over-HTTPS endpoint, or null if none is set. A blank value clears it. */
    @Volatile
    var dohEndpoint: String? = null
        set(value) {
            field = if (value.isNullOrBlank()) null else value
            persist()
        }

    /**
     * The linked server's base URL without trailing slashes, or null until one is
     * set -- see [serviceUrl] for the fallback. A blank value clears it.
     */
    @Volatile
    var serverUrl: String? = null
        set(value) {
            field = value?.takeUnless { it.isBlank() }?.trimEnd('/')
            persist()
        }

    /** The base URL of the service API: [serverUrl], or the default service. */
    val serviceUrl: String get() = serverUrl ?: "https://filter-service.example"

    /** The server-issued device credential. A blank value clears it. */
    @Volatile
    var deviceToken: String? = null
        set(value) {
            field = if (value.isNullOrBlank()) null else value
            persist()
        }

    /** The long-lived "this phone" token. */
    @Volatile
    var phoneToken: String? = null
        private set

    /** Who owns [phoneToken]. */
    @Volatile
    var phoneOwner: String? = null
        private set

    /** This device's name; a blank value falls back to "phone". */
    @Volatile
    var deviceName: String = "phone"
        set(value) {
            // An empty or whitespace-only name is stored as "phone", never blank.
            field = value.ifBlank { "phone" }
            persist()
        }

    /** Whether visited sites are sent. */
    @Volatile
    var sendSites: Boolean = false

    /** Hook used to refresh the notification, if one is installed. */
    @Volatile
    var notificationRefresh: (() -> Unit)? = null

    /** True once a phone token has been set. */
    val isEnrolled: Boolean get() = phoneToken != null

    /** True once any token exists — a phone token, or the older per-device token. */
    val isPaired: Boolean get() = phoneToken != null || deviceToken != null

    /** Stores the phone token and its owner, replacing any per-device token. */
    fun setPhone(token: String, owner: String) {
        // phoneToken and phoneOwner have no persisting setter. They are set before deviceToken so
        // the save triggered by its setter already includes them.
        phoneToken = token
        phoneOwner = owner
        deviceToken = null
        persist()
        notifyChanged()
    }

    /** The safe-search policy; a change is persisted. */
    @Volatile
    var safeSearch: SafeSearchPolicy = SafeSearchPolicy()
        set(value) {
            field = value
            persist()
        }

    /** DNS lookups the filter has handled — fed by the query log, surfaced in the UI. */
    val lookups = LookupTally()

    /** The log that feeds [lookups]; every entry added here is recorded there too. */
    val log = QueryLog().also { it.addListener(lookups::record) }

    /** Counters for the active DoH resolver ([doh]), or null while none is running. */
    fun dohStats(): DohUpstreamResolver.Stats? = doh?.stats()

    /**
     * Hydrates the runtime from [store] the first time it is bound; later calls
     * are no-ops.
     */
    @Synchronized
    fun bind(store: SettingsStore) {
        if (this.store != null) return
        val s = store.load()
        // Attach the persisted lookup counts, if the store keeps them.
        store.lookupStore()?.let { lookups.attach(it) }
        mode = s.mode
        safeSearch = SafeSearchPolicy(
            enabled = s.safeSearchEnabled,
            youTubeStrict = s.youTubeStrict,
            youTubeRestricted = s.youTubeRestricted,
        )
        // Set before applyBlocklists() below, so the persisted toggles are re-applied on top of
        // the rebuilt categories.
        disabledCategories = s.disabledCategories
        dohEndpoint = s.dohEndpoint
        serverUrl = s.serverUrl
        deviceToken = s.deviceToken
        deviceName = s.deviceName
        // These assignments bypass persist(). Their setters are private and do not save.
        phoneToken = s.phoneToken
        phoneOwner = s.phoneOwner
        // Restore reported and blocked-for-everyone sites -- these are blocklist
        // entries, so they're rebuilt into the block categories rather than applied
        // to the allow index.
        reportedSites = s.reportedSites
        blockedForEveryone = s.blockedForEveryone
        // Skipped when both sets are empty, because there is no synthetic category to add. The
        // disabled categories are then applied by the next setBlocklists().
        if (reportedSites.isNotEmpty() || blockedForEveryone.isNotEmpty()) applyBlocklists()
        // The list is filled directly under its lock instead of through setAllowRules(), so the
        // engine index is rebuilt only once.
        synchronized(userAllowRules) {
            userAllowRules.clear()
            userAllowRules.addAll(s.allowRules)
        }
        // persist = false because the loaded rules came from the store. The store is also still
        // null here.
        applyAllowRules(persist = false)
        // Store is attached only after every field is hydrated. Until then persist() returns
        // early, so the setter calls above do not write a half-loaded Settings back.
        this.store = store
        notifyChanged()
    }

    fun proxyStats(): DnsProxy.Stats? = proxy?.stats()

    /** Counters across categories. */
    fun engineStats(): FilterEngine.Stats = engine.stats()

    /** The filter mode; a change is persisted. */
    @Volatile
    var mode: FilterMode = FilterMode.ENFORCE
        set(value) {
            field = value
            persist()
        }

    /** The settings store, set once by [bind]; nothing is persisted before that. */
    @Volatile
    private var store: SettingsStore? = null

    /** The user's own "always allow" rules. */
    private val userAllowRules = mutableListOf<AllowRule>()

    /** Names of the categories the user has disabled. */
    @Volatile
    private var disabledCategories: Set<String> = emptySet()

    /** Listeners notified when settings change, so UI surfaces can refresh. */
    private val listeners = mutableListOf<() -> Unit>()

    /**
     * The downloaded blocklists -- kept apart from the synthetic reported/everyone
     * categories so [applyBlocklists] can rebuild the engine's category list from it.
     */
    @Volatile
    private var downloadedLists: BlocklistStore = BlocklistStore.EMPTY

    /** True once a downloaded blocklist has been installed via [setBlocklists]. */
    @Volatile
    var listsLoaded: Boolean = false
        private set

    /** Sites reported on this device; blocked through the synthetic "reported" category. */
    @Volatile
    var reportedSites: Set<String> = emptySet()
        private set

    /** Sites blocked for everyone; blocked through the synthetic "everyone" category. */
    @Volatile
    private var blockedForEveryone: Set<String> = emptySet()

    fun getBlockedForEveryone(): Set<String> = blockedForEveryone

    /** Replaces the whole blocked-for-everyone set; no-op if it is unchanged. */
    fun setBlockedForEveryone(domains: Set<String>) {
        // Set equality, so a same-content set in a different order is also a no-op.
        if (domains == blockedForEveryone) return
        blockedForEveryone = domains
        applyBlocklists()
        persist()
        notifyChanged()
    }

    /**
     * Installs a freshly loaded blocklist download and re-applies the
     * reported/everyone categories on top of it.
     */
    fun setBlocklists(store: BlocklistStore) {
        downloadedLists = store
        applyBlocklists()
        // Set after the engine is updated, so a reader seeing true finds the new lists in place.
        listsLoaded = true
        notifyChanged()
    }

    /**
     * Marks [domain] as reported: it is blocked immediately and any local allow
     * rule for it is dropped. Returns false if it was already reported.
     */
    fun report(domain: String): Boolean {
        // An already reported domain triggers no rebuild, save or notification.
        if (domain in reportedSites) return false
        reportedSites = reportedSites + domain
        // Reporting supersedes any "always allow": drop a local entry for the
        // domain. Server-synced rules are kept.
        synchronized(userAllowRules) {
            // Only rules whose source is not SYNCED are dropped. A synced allow rule for the
            // domain stays in the index.
            userAllowRules.removeAll {
                it.pattern == domain && it.source != AllowSource.SYNCED
            }
        }
        applyBlocklists()
        // Besides rebuilding the index, this also persists the new reportedSites and notifies
        // listeners.
        applyAllowRules()
        return true
    }

    /**
     * Rebuilds the engine's blocklist categories from the downloaded lists plus the
     * synthetic reported/everyone categories, then re-applies the disabled
     * categories on top.
     */
    private fun applyBlocklists() {
        val overlay = buildList {
            if (reportedSites.isNotEmpty()) {
                add(BlockCategoryBuilder(REPORTED_ID, REPORTED_CATEGORY).addAll(reportedSites).build())
            }
            if (blockedForEveryone.isNotEmpty()) {
                add(BlockCategoryBuilder(EVERYONE_ID, EVERYONE_CATEGORY).addAll(blockedForEveryone).build())
            }
        }
        // Downloaded categories named "reported" or "everyone" are dropped whenever either overlay
        // exists, so a name never appears twice. With downloaded "ads", "reported" and only
        // reported sites set, the result is "ads" plus the synthetic "reported". With no overlay
        // the downloaded lists are used unchanged.
        val store = if (overlay.isEmpty()) downloadedLists else BlocklistStore(
            downloadedLists.categories
                .filterNot { it.name == REPORTED_CATEGORY || it.name == EVERYONE_CATEGORY } + overlay,
        )
        engine.updateBlocklists(store)
        // Re-apply persisted category toggles on top of the fresh lists.
        for (cat in disabledCategories) engine.setCategoryEnabled(cat, false)
    }

    /** Replaces the user's allow list with [rules]. */
    fun setAllowRules(rules: List<AllowRule>) {
        synchronized(userAllowRules) {
            userAllowRules.clear()
            userAllowRules.addAll(rules)
        }
        applyAllowRules()
    }

    /** Replaces [rule]'s pattern match in the user's allow list (or appends it). */
    fun allow(rule: AllowRule) {
        synchronized(userAllowRules) {
            // Any existing rule with the same pattern is removed whatever its source, including
            // synced ones.
            userAllowRules.removeAll { it.pattern == rule.pattern }
            userAllowRules.add(rule)
        }
        applyAllowRules()
    }

    fun removeAllow(pattern: String) {
        synchronized(userAllowRules) {
            userAllowRules.removeAll { it.pattern == pattern }
        }
        applyAllowRules()
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it without holding the lock.
     */
    fun userRules(): List<AllowRule> = synchronized(userAllowRules) { userAllowRules.toList() }

    /**
     * Replaces the server-synced part of the allow list with [rules]. Any other
     * rule with one of the incoming patterns is dropped as well, then the engine
     * index is rebuilt and the result persisted.
     *
     * No-op if the synced part is already identical (same patterns and
     * `includeSubdomains` values).
     */
    fun setSyncedRules(rules: List<AllowRule>) {
        val changed = synchronized(userAllowRules) {
            val currentSynced = userAllowRules.filter { it.source == AllowSource.SYNCED }
            val currentKey = currentSynced.map { it.pattern to it.includeSubdomains }.toSet()
            val incomingKey = rules.map { it.pattern to it.includeSubdomains }.toSet()
            // Compared as sets of (pattern, includeSubdomains), so order, duplicates and any other
            // rule fields do not count as a change.
            if (currentKey == incomingKey) return@synchronized false
            userAllowRules.removeAll { it.source == AllowSource.SYNCED }
            val incomingPatterns = rules.map { it.pattern }.toSet()
            // Local rules with an incoming pattern are removed so each pattern ends up with a
            // single rule, the synced one. A local "a.example" is replaced by a synced
            // "a.example".
            userAllowRules.removeAll { it.pattern in incomingPatterns }
            userAllowRules.addAll(rules)
            true
        }
        if (changed) applyAllowRules()
    }

    /** The domains requested but not yet approved; setting it notifies listeners. */
    @Volatile
    var pendingRequests: List<String> = emptyList()
        set(value) {
            field = value
            notifyChanged()
        }

    /**
     * Enables or disables a category -- mirror of [FilterEngine.setCategoryEnabled]
     * but persisted. Returns false if the engine rejects the change.
     */
    fun setCategoryEnabled(name: String, enabled: Boolean): Boolean {
        // disabledCategories changes only when the engine accepts the name, so the persisted set
        // never holds a rejected category.
        if (!engine.setCategoryEnabled(name, enabled)) return false
        disabledCategories = if (enabled) disabledCategories - name else disabledCategories + name
        persist()
        notifyChanged()
        return true
    }

    /** Registers a UI hook fired after any runtime change (allow rules, toggles). */
    fun addChangeListener(listener: () -> Unit): Boolean = synchronized(listeners) { listeners.add(listener) }

    fun removeChangeListener(listener: () -> Unit): Boolean = synchronized(listeners) { listeners.remove(listener) }

    private fun applyAllowRules(persist: Boolean = true) {
        // The index is rebuilt from scratch each time, with built-in rules first and then a copy
        // of the user rules.
        engine.updateAllowRules(AllowRuleIndex.of(BuiltinAllowRules.rules() + userRules()))
        if (persist) persist()
        notifyChanged()
    }

    private fun persist() {
        // Before bind() there is no store, so changes stay in memory only.
        val s = store ?: return
        s.save(
            Settings(
                mode = mode,
                safeSearchEnabled = safeSearch.enabled,
                youTubeStrict = safeSearch.youTubeStrict,
                youTubeRestricted = safeSearch.youTubeRestricted,
                allowRules = userRules(),
                disabledCategories = disabledCategories,
                dohEndpoint = dohEndpoint,
                serverUrl = serverUrl,
                deviceToken = deviceToken,
                deviceName = deviceName,
                phoneToken = phoneToken,
                phoneOwner = phoneOwner,
                reportedSites = reportedSites,
                blockedForEveryone = blockedForEveryone,
            )
        )
        notifyChanged()
    }

    private fun notifyChanged() {
        // Listeners are called from a copy, so a listener may add or remove listeners without
        // disturbing this loop.
        val snapshot = synchronized(listeners) { listeners.toList() }
        for (listener in snapshot) {
            // A failing listener must not keep the others from running.
            runCatching { listener() }
        }
    }

    // Synthetic category ids and the names used to swap them in/out of a
    // re-applied overlay.
    private const val REPORTED_ID = 900
    const val REPORTED_CATEGORY = "reported"

    private const val EVERYONE_ID = 901
    const val EVERYONE_CATEGORY = "everyone"
}
