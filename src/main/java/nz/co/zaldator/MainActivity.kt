/*
 * MainActivity is the app's only screen host: it decides from two stored preferences whether to
 * show the role choice, the partner screen, the onboarding steps or the tabbed main screens. Every
 * user action ends in VpnRuntime, BlockerVpnService, ListUpdateWorker or HeartbeatWorker. Actions
 * that loosen filtering first pass through requestUnlock, which either runs them at once or holds
 * them until PinPrompt accepts the PIN. onCreate must bind VpnRuntime to its settings store before
 * lists are loaded or any screen reads the runtime. Compose state mirrors the stored role and
 * onboarding flag, so every change writes both the preference and the state.
 */
package nz.co.zaldator

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.coroutines.launch
import java.time.Instant
import nz.co.zaldator.filter.AllowRule
import nz.co.zaldator.filter.AllowSource
import nz.co.zaldator.filter.Domain
import nz.co.zaldator.filter.PinGate
import nz.co.zaldator.filter.SafeSearchPolicy
import nz.co.zaldator.filter.UpdateResult
import nz.co.zaldator.partner.PartnerScreen
import nz.co.zaldator.partner.PartnerWorker
import nz.co.zaldator.proxy.FilterMode
import nz.co.zaldator.ui.ActivityScreen
import nz.co.zaldator.ui.AdvancedScreen
import nz.co.zaldator.ui.BulwarkTheme
import nz.co.zaldator.ui.HomeScreen
import nz.co.zaldator.ui.HorizonStrip
import nz.co.zaldator.ui.Onboarding
import nz.co.zaldator.ui.PartnersScreen
import nz.co.zaldator.ui.PinPrompt
import nz.co.zaldator.ui.SettingsScreen
import nz.co.zaldator.ui.SitesScreen
import nz.co.zaldator.ui.Welcome
import nz.co.zaldator.ui.categoryTitle
import nz.co.zaldator.ui.rememberUiState
import nz.co.zaldator.ui.skyColour
import nz.co.zaldator.ui.youTubeLevel
import nz.co.zaldator.ui.YouTubeLevel
import nz.co.zaldator.vpn.BlockerVpnService
import nz.co.zaldator.vpn.BulwarkAdminReceiver
import nz.co.zaldator.vpn.SharedPreferencesPinState
import nz.co.zaldator.vpn.SharedPreferencesSettingsStore
import nz.co.zaldator.vpn.VpnRuntime

class MainActivity : ComponentActivity() {

    /**
     * The title shows in the top bar when no page or sub-page title replaces it, and the label
     * shows under the bottom-bar icon. The bottom bar lists the entries in the order they are
     * declared here.
     */
    private enum class Tab(val title: String, val label: String, val icon: ImageVector) {
        Home("Two Flags", "Home", Icons.Outlined.Flag),
        Sites("Sites", "Sites", Icons.Outlined.Language),
        People("People", "People", Icons.Outlined.Group),
        Settings("Settings", "Settings", Icons.Outlined.Settings)
    }

    // Pages reached from inside a tab rather than from the bottom bar.
    private enum class Page(val title: String) {
        /**
         * A page's title takes precedence over both the People sub-page title and the tab title in
         * the top bar.
         */
        Advanced("Advanced"),
        Lookups("Lookup log")
    }

    /**
     * Holds only the role and the onboarded flag, in a file separate from the one
     * SharedPreferencesSettingsStore uses. It is opened lazily, on the first read or write.
     */
    private val onboardingPreferences: SharedPreferences by lazy {
        getSharedPreferences("bulwark.onboarding", MODE_PRIVATE)
    }

    // The role chosen for this device; the UI branches on it.
    private fun role(): String? = onboardingPreferences.getString(KEY_ROLE, null)

    /**
     * apply writes in the background. A null value removes the key, so role() then returns null
     * again and the Welcome screen comes back on the next composition that reads it.
     */
    private fun setRole(value: String?) {
        onboardingPreferences.edit().putString(KEY_ROLE, value).apply()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // This must run before the listsLoaded check and before setContent, because both the list
        // reload and every screen read VpnRuntime.
        VpnRuntime.bind(SharedPreferencesSettingsStore(this))
        // Skipped when the runtime already holds lists, so recreating the activity does not load
        // them a second time.
        if (!VpnRuntime.listsLoaded) reloadLists()
        // An install that finished onboarding without a stored role is the protected device.
        if (onboardingPreferences.getBoolean(KEY_ONBOARDED, false) && role() == null) {
            // Writing the role here, before the check below, means such an install also gets its
            // protected-device work scheduled on this launch.
            setRole(ROLE_PROTECTED)
        }
        // A partner phone never runs the controlled device's chores.
        if (role() == ROLE_PROTECTED) {
            // Runs on every launch of a protected device, not only the first.
            scheduleProtectedWork()
        }

        setContent {
            BulwarkTheme {
                // Preference writes do not trigger recomposition. Each callback therefore sets
                // this state as well as calling setRole.
                var currentRole by remember { mutableStateOf(role()) }
                // Seeded from the stored flag. Only the onboarding finish callback below sets it,
                // and it never goes back to false.
                var onboarded by remember {
                    mutableStateOf(onboardingPreferences.getBoolean(KEY_ONBOARDED, false))
                }
                // The result is ignored here. PartnerScreen asks again through onSignedIn
                // when it needs to.
                val notificationLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { }
                when {
                    // The first question: what is this phone for.
                    currentRole == null -> Welcome(
                        onProtect = {
                            setRole(ROLE_PROTECTED)
                            scheduleProtectedWork()
                            currentRole = ROLE_PROTECTED
                        },
                        onPartner = {
                            setRole(ROLE_PARTNER)
                            currentRole = ROLE_PARTNER
                        }
                    )
                    // A partner phone gets its own screen.
                    currentRole == ROLE_PARTNER -> Surface(Modifier.fillMaxSize().safeDrawingPadding()) {
                        // Switching role cancels the partner worker before clearing the role. The
                        // phone then returns to the Welcome choice with nothing of the partner
                        // role still scheduled.
                        PartnerScreen(
                            context = this,
                            onSwitchRole = {
                                PartnerWorker.cancel(this)
                                setRole(null)
                                currentRole = null
                            },
                            onSignedIn = {
                                if (!hasNotificationPermission()) {
                                    // Below Android 13 hasNotificationPermission is always true,
                                    // so this launch only happens where the runtime permission
                                    // exists.
                                    notificationLauncher.launch(
                                        android.Manifest.permission.POST_NOTIFICATIONS
                                    )
                                }
                            },
                            toast = this::toast
                        )
                    }
                    // The branches are checked in order, so onboarding is reached only when the
                    // role is protected. A partner phone never sees it.
                    !onboarded -> OnboardingFlow {
                        // The flag is persisted before the state flips. A restart after this point
                        // then goes straight to the main screens.
                        onboardingPreferences.edit().putBoolean(KEY_ONBOARDED, true).apply()
                        onboarded = true
                    }
                    else -> MainScreens()
                }
            }
        }
    }

    /**
     * Called both from onCreate for an existing protected device and from the Welcome choice, so
     * the two schedules always start together.
     */
    private fun scheduleProtectedWork() {
        ListUpdateWorker.schedule(this)
        HeartbeatWorker.schedule(this)
    }

    /**
     * Each piece of state is seeded from the system's current answer, so a step already done
     * before onboarding shows as done.
     */
    @Composable
    private fun OnboardingFlow(onFinish: () -> Unit) {
        val scope = rememberCoroutineScope()
        // VpnService.prepare returns null once this app already holds VPN consent. In that case no
        // consent screen is needed.
        var vpnGranted by remember { mutableStateOf(VpnService.prepare(this) == null) }
        var refreshing by remember { mutableStateOf(false) }
        var refreshError by remember { mutableStateOf<String?>(null) }
        // Lists count as ready when the lists directory holds at least one file. listFiles returns
        // null for a missing directory, and comparing with true turns that into false.
        var listsReady by remember { mutableStateOf(ListRepository.listsDir(this).listFiles()?.isNotEmpty() == true) }
        var vpnRefused by remember { mutableStateOf(false) }
        var notificationsAuthorised by remember { mutableStateOf(hasNotificationPermission()) }
        // The grant result is stored directly, so the notification step updates as soon as the
        // system dialog closes.
        val notificationLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted -> notificationsAuthorised = granted }
        // This is used only when prepare returned a consent intent. RESULT_OK means the user
        // accepted the system VPN dialog.
        val vpnLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            vpnGranted = result.resultCode == Activity.RESULT_OK
            // A grant clears the refusal, as the direct grant below does. A refusal sets it.
            vpnRefused = !vpnGranted
            // The service is started only on a grant. A refusal leaves vpnRefused set, which makes
            // the VPN settings option available.
            if (vpnGranted) BlockerVpnService.start(this)
        }
        Onboarding(
            notificationsGranted = notificationsAuthorised,
            onRequestNotifications = {
                if (hasNotificationPermission()) notificationsAuthorised = true
                else notificationLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            },
            vpnReady = vpnGranted,
            onRequestVpn = {
                val consent = VpnService.prepare(this)
                if (consent == null) {
                    // With consent already held, the launcher is skipped and the same grant steps
                    // run directly.
                    vpnGranted = true
                    vpnRefused = false
                    BlockerVpnService.start(this)
                } else vpnLauncher.launch(consent)
            },
            vpnRefused = vpnRefused,
            onOpenVpnSettings = {
                vpnRefused = false
                // Not every device has the VPN settings screen; fall back to a hint.
                try {
                    // Launching an activity that the device lacks throws. The catch turns that
                    // into a toast instead of a crash.
                    startActivity(Intent(android.provider.Settings.ACTION_VPN_SETTINGS))
                } catch (_: Throwable) {
                    toast("Open Settings and search for VPN")
                }
            },
            listsReady = listsReady,
            downloading = refreshing,
            downloadStatus = refreshError,
            onDownloadLists = {
                refreshing = true
                scope.launch {
                    // Cleared at the start of each attempt, so an old failure message disappears
                    // while the new download runs.
                    refreshError = null
                    // This runs inside the launched coroutine, so refreshing stays true until the
                    // result is back.
                    val result = ListUpdateWorker.runOnce(this@MainActivity)
                    // Updated and UpToDate both mean usable lists are on disk, so both mark the
                    // step ready and reload them into the runtime. NoChange shows its reason and
                    // leaves listsReady as it was.
                    when (result) {
                        is UpdateResult.Updated -> {
                            listsReady = true
                            reloadLists()
                        }
                        UpdateResult.UpToDate -> {
                            listsReady = true
                            reloadLists()
                        }
                        is UpdateResult.NoChange -> refreshError = result.reason
                    }
                    // Reached after every branch of the when, so the download control is released
                    // whichever result came back.
                    refreshing = false
                }
            },
            onFinish = onFinish
        )
    }

    /**
     * The bottom bar picks the tab. A non-null page replaces the tab's content until back or a tab
     * click clears it.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun MainScreens() {
        // The State object itself is passed to allowSite, while the composable screens read its
        // current value through ui.
        val uiState = rememberUiState(this)
        val ui by uiState
        var tab by remember { mutableStateOf(Tab.Home) }
        // Advanced is a destination, not a tab: reachable from Settings, nothing else.
        var page by remember { mutableStateOf<Page?>(null) }
        val scope = rememberCoroutineScope()

        // Starting the tunnel shows the system consent dialog if it has never been granted.
        val vpnLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) BlockerVpnService.start(this)
        }

        // With a PIN set on this phone, changes that loosen filtering wait for the PIN.
        val pinGate = remember { PinGate(SharedPreferencesPinState(this@MainActivity)) }
        // Only one request can wait at a time. A second request made while the prompt is open
        // replaces the first, and the first action is dropped.
        var pendingUnlock by remember { mutableStateOf<PendingUnlock?>(null) }
        // With no PIN configured, the action runs immediately. Otherwise it is stored, which
        // brings up PinPrompt on the next composition.
        fun requestUnlock(reason: String, action: () -> Unit) {
            if (pinGate.isConfigured) pendingUnlock = PendingUnlock(reason, action)
            else action()
        }

        // An enrolled phone without a PIN applies the rule at once. A paired phone asks
        // its partner. Otherwise the PIN is asked for, when one is set.
        fun allowOrAsk(raw: String, includeSubdomains: Boolean, fromBlockLog: Boolean) {
            // The checks are tried in order. For example, an enrolled and paired phone with no PIN
            // takes the second branch and applies the rule at once. The same phone with a PIN
            // takes the paired branch and asks the partner instead.
            val rule = AllowRule.fromUserInput(
                raw = raw,
                includeSubdomains = includeSubdomains,
                source = if (fromBlockLog) AllowSource.FROM_BLOCK_LOG
                         else AllowSource.MANUAL,
                createdAt = Instant.now()
            )
            // fromUserInput returns null for input it cannot turn into a rule. Nothing is applied
            // or stored in that case.
            if (rule == null) {
                toast("Not a usable domain")
            } else if (VpnRuntime.isEnrolled && !pinGate.isConfigured) {
                VpnRuntime.allow(rule)
                toast("Allowed ${rule.pattern}")
            } else if (VpnRuntime.isPaired) {
                // The request goes to the partner rather than being applied here.
                scope.launch {
                    // allowSite suspends, and toasts the outcome once the service answers.
                    allowSite(rule, uiState)
                }
            } else {
                // Reached when the phone is neither paired nor enrolled without a PIN. Without a
                // PIN, requestUnlock runs this at once.
                requestUnlock("This lets ${rule.pattern} through.") {
                    VpnRuntime.allow(rule)
                    toast("Allowed ${rule.pattern}")
                }
            }
        }

        // A domain typed in by hand, always behind the PIN when one is set.
        fun allowFromUser(raw: String, includeSubdomains: Boolean) {
            // Unlike allowOrAsk, this skips the enrolled and paired branches entirely. The only
            // gate is the PIN.
            val rule = AllowRule.fromUserInput(
                raw = raw,
                includeSubdomains = includeSubdomains,
                source = AllowSource.MANUAL,
                createdAt = Instant.now()
            )
            if (rule == null) toast("Not a usable domain")
            else requestUnlock("Partner: your PIN lets ${rule.pattern} through on this phone now.") {
                VpnRuntime.allow(rule)
                toast("Allowed ${rule.pattern}")
            }
        }

        // Stopping the tunnel is gated by the PIN, while starting it never is.
        fun toggleVpn() {
            if (VpnRuntime.isRunning) {
                // Stopping the filtering needs the PIN, like every other softening.
                requestUnlock("This takes the flags down: nothing is blocked until they go back up.") {
                    BlockerVpnService.stop(this@MainActivity)
                    // The heartbeat is nudged after the stop, as it is after filter-mode changes,
                    // a device-name change and a confirmed block on an enrolled phone.
                    HeartbeatWorker.reportSoon(this@MainActivity)
                }
                return
            }
            // The start path goes through the system consent dialog only when prepare returns an
            // intent. The launcher's callback then starts the service on RESULT_OK.
            val consent = VpnService.prepare(this)
            if (consent == null) BlockerVpnService.start(this) else vpnLauncher.launch(consent)
        }

        // A non-null value is the domain awaiting confirmation. Setting it is what opens the
        // dialog below.
        var siteToBlock by remember { mutableStateOf<String?>(null) }
        fun blockSite(input: String) {
            // The null test comes first in the when, so the later branches only ever see a parsed
            // domain.
            val domain = Domain.fromUserInput(input)
            when {
                domain == null -> toast("Not a usable domain")
                // Blocking the same domain twice would do nothing.
                domain in VpnRuntime.reportedSites -> toast("$domain is already blocked here")
                else -> siteToBlock = domain
            }
        }
        // Every exit clears siteToBlock to close the dialog. Only Block calls VpnRuntime.report,
        // and it nudges the heartbeat only on an enrolled phone.
        siteToBlock?.let { domain ->
            AlertDialog(
                onDismissRequest = { siteToBlock = null },
                title = { Text("Block $domain?") },
                text = { Text("It will be blocked on this phone.") },
                confirmButton = {
                    TextButton(onClick = {
                        siteToBlock = null
                        VpnRuntime.report(domain)
                        if (VpnRuntime.isEnrolled) HeartbeatWorker.reportSoon(this@MainActivity)
                        toast("Blocked $domain")
                    }) { Text("Block") }
                },
                dismissButton = {
                    TextButton(onClick = { siteToBlock = null }) { Text("Cancel") }
                }
            )
        }

        // pendingUnlock is cleared before the action runs. An action that itself calls
        // requestUnlock therefore sets a new request instead of having it wiped.
        pendingUnlock?.let { pending ->
            PinPrompt(
                reason = pending.reason,
                verify = pinGate::verify,
                onAccepted = {
                    pendingUnlock = null
                    pending.action()
                },
                onDismiss = { pendingUnlock = null }
            )
        }

        // Back from the lookup log returns to Advanced; from Advanced, to the tab.
        BackHandler(enabled = page != null) {
            // The handler is enabled only while a page is open. With no page, system back keeps
            // its default behaviour, including on a People sub-page.
            page = if (page == Page.Lookups) Page.Advanced else null
        }

        // Home draws its own header, so it gets no top bar.
        val atHome = page == null && tab == Tab.Home
        // Read at composition so the sky colour and horizon strip follow the system dark setting.
        val dark = isSystemInDarkTheme()
        // Set by PartnersScreen through onPageTitle. It holds the sub-page title and its back
        // action, and becomes null unless both are given.
        val back = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
        Scaffold(
            topBar = {
                if (!atHome) {
                    Column {
                        TopAppBar(
                            navigationIcon = {
                                if (page != null || back.value != null) {
                                    // A page takes priority for the arrow as it does for the
                                    // title. The People back action runs only when no page is
                                    // open.
                                    IconButton(onClick = {
                                        if (page != null) {
                                            page = if (page == Page.Lookups) Page.Advanced else null
                                        } else {
                                            back.value?.second?.invoke()
                                        }
                                    }) {
                                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back")
                                    }
                                }
                            },
                            title = { Text(page?.title ?: back.value?.first ?: tab.title) },
                            // The title bar takes the sky colour, with the horizon strip below it.
                            colors = TopAppBarDefaults.topAppBarColors(
                                containerColor = skyColour(dark)
                            )
                        )
                        // Sits directly under the top bar inside the same Column, so it appears on
                        // every screen except Home.
                        HorizonStrip(dark)
                    }
                }
            },
            bottomBar = {
                NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainer) {
                    // Tapping any tab, including the current one, also closes an open page.
                    Tab.entries.forEach { entry ->
                        NavigationBarItem(
                            selected = tab == entry,
                            onClick = { tab = entry; page = null },
                            icon = { Icon(entry.icon, entry.label) },
                            label = { Text(entry.label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor =
                                    MaterialTheme.colorScheme.onPrimaryContainer,
                                selectedTextColor = MaterialTheme.colorScheme.primary,
                                indicatorColor = MaterialTheme.colorScheme.primaryContainer
                            )
                        )
                    }
                }
            }
        ) { padding ->
            // On Home only the bottom padding is kept, so the picture runs up behind the
            // status bar.
            val body = if (atHome) Modifier.padding(bottom = padding.calculateBottomPadding())
                       else Modifier.padding(padding)
            // Shared by the screens below. Turning a list off needs the PIN; turning it on does not.
            val setCategory: (String, Boolean) -> Unit = { category, enabled ->
                if (enabled) VpnRuntime.setCategoryEnabled(category, true)
                else requestUnlock(
                    "This turns off the \"${categoryTitle(category)}\" list."
                ) { VpnRuntime.setCategoryEnabled(category, false) }
            }
            // The PIN is asked only when the mode actually changes to OBSERVE. From ENFORCE to
            // OBSERVE prompts. OBSERVE to OBSERVE and OBSERVE to ENFORCE take the else branch and
            // apply at once. Both branches write the mode and nudge the heartbeat.
            val setFilterMode: (FilterMode) -> Unit = { next ->
                // Only switching to watch-only needs the PIN; going back to blocking does not.
                if (next == FilterMode.OBSERVE
                    && VpnRuntime.mode != next
                ) requestUnlock(
                    "Watch-only records what would be blocked and blocks nothing."
                ) {
                    VpnRuntime.mode = next
                    HeartbeatWorker.reportSoon(this)
                } else {
                    VpnRuntime.mode = next
                    HeartbeatWorker.reportSoon(this)
                }
            }
            // An open page is drawn instead of the selected tab.
            when (page) {
                null -> when (tab) {
                    // Leaving watch-only goes through setFilterMode with ENFORCE, so it never
                    // needs the PIN.
                    Tab.Home -> HomeScreen(
                        state = ui,
                        onToggle = { toggleVpn() },
                        onLeaveObserve = { setFilterMode(FilterMode.ENFORCE) },
                        onOpenSites = { tab = Tab.Sites },
                        onWarnFilters = { tab = Tab.Sites },
                        onOpenPeople = { tab = Tab.People },
                        onEnableTamperGuard = {
                            startActivity(BulwarkAdminReceiver.enableIntent(this))
                        },
                        modifier = body
                    )
                    // Three allow routes reach different gates. A suggested site goes through
                    // allowOrAsk as a manual rule, a typed site goes through allowFromUser behind
                    // the PIN only, and a blocked entry goes through allowOrAsk as a block-log
                    // rule without subdomains. Removing an allow rule has no gate.
                    Tab.Sites -> SitesScreen(
                        state = ui,
                        onAllow = { raw, subdomains -> allowOrAsk(raw, subdomains, false) },
                        onAllowArbitrary = { raw, subdomains -> allowFromUser(raw, subdomains) },
                        onAllowBlocked = { raw -> allowOrAsk(raw, false, true) },
                        onRemoveAllow = { rule -> VpnRuntime.removeAllow(rule) },
                        onBlock = { blockSite(it) },
                        onCheckNow = { scope.launch { runHeartbeatCheck() } },
                        onRefreshLists = {
                            scope.launch {
                                // Only Updated reloads the lists here. UpToDate and NoChange are
                                // ignored, with no toast.
                                if (ListUpdateWorker.runOnce(this@MainActivity) is UpdateResult.Updated) {
                                    reloadLists()
                                }
                            }
                        },
                        modifier = body
                    )
                    // requestUnlock is passed through, so the People screen uses the same PIN gate
                    // and single pending slot as the rest of this screen.
                    Tab.People -> PartnersScreen(
                        activity = this@MainActivity,
                        state = ui,
                        onUnlock = { reason, action -> requestUnlock(reason, action) },
                        toast = this@MainActivity::toast,
                        modifier = body,
                        onPageTitle = { title, goBack ->
                            back.value = if (title != null && goBack != null) title to goBack else null
                        }
                    )
                    // Safe search asks for the PIN only when an enabled policy is being turned
                    // off, and it keeps the YouTube flags. Setting a YouTube level always enables
                    // safe search: STRICT sets both flags, OFF clears both, and any other level
                    // sets only the restricted flag. A higher ordinal than the current level
                    // counts as looser and asks for the PIN. A device name that is empty after
                    // trimming is saved as "phone".
                    Tab.Settings -> SettingsScreen(
                        state = ui,
                        onSetCategory = setCategory,
                        onToggleSafeSearch = { enabled ->
                            val policy = VpnRuntime.safeSearch
                            val change = {
                                VpnRuntime.safeSearch = SafeSearchPolicy(
                                    enabled, policy.youTubeStrict, policy.youTubeRestricted
                                )
                            }
                            if (policy.enabled && !enabled) requestUnlock("This turns safe search off.", change)
                            else change()
                        },
                        // Loosening YouTube filtering needs the PIN; tightening it does not.
                        onSetYouTube = { level ->
                            val current = ui.youTubeLevel
                            val change = {
                                VpnRuntime.safeSearch = SafeSearchPolicy(
                                    true,
                                    level == YouTubeLevel.STRICT,
                                    level != YouTubeLevel.OFF
                                )
                            }
                            if (level.ordinal > current.ordinal) requestUnlock(
                                when (level) {
                                    YouTubeLevel.OFF ->
                                        "This turns YouTube's Restricted Mode off: comments show, " +
                                        "and so can mature videos."
                                    else -> "This loosens YouTube filtering."
                                },
                                change
                            ) else change()
                        },
                        onSetDeviceName = { name ->
                            VpnRuntime.deviceName = name.trim().ifEmpty { "phone" }
                            // Report the new name promptly.
                            if (VpnRuntime.isEnrolled) HeartbeatWorker.reportSoon(this)
                            toast("Saved")
                        },
                        onOpenAdmin = {
                            startActivity(BulwarkAdminReceiver.enableIntent(this))
                        },
                        onToggleVpn = { toggleVpn() },
                        onAdvanced = { page = Page.Advanced },
                        modifier = body
                    )
                }

                // The observe switch is mapped onto setFilterMode, so it keeps the same PIN rule
                // as elsewhere.
                Page.Advanced -> AdvancedScreen(
                    state = ui,
                    onSetFilterMode = { observe ->
                        setFilterMode(if (observe) FilterMode.OBSERVE else FilterMode.ENFORCE)
                    },
                    onRefreshLists = {
                        toast("Checking for updates…")
                        scope.launch {
                            // Unlike the Sites refresh, every result here ends in a toast, and
                            // only Updated reloads the lists.
                            when (val result = ListUpdateWorker.runOnce(this@MainActivity)) {
                                is UpdateResult.Updated -> {
                                    toast("Lists updated")
                                    reloadLists()
                                }
                                UpdateResult.UpToDate ->
                                    toast("Already up to date")
                                is UpdateResult.NoChange ->
                                    toast(result.reason)
                            }
                        }
                    },
                    onOpenLookups = { page = Page.Lookups },
                    onSetCategory = setCategory,
                    onSetDoh = { endpoint ->
                        requestUnlock("This changes where unblocked lookups are sent.") {
                            // The endpoint is only stored here. As the toast says, it takes effect
                            // when filtering next restarts.
                            VpnRuntime.dohEndpoint = endpoint
                            toast("Applies next time filtering restarts")
                        }
                    },
                    onSetServerUrl = { url ->
                        requestUnlock("This changes the service that holds the PIN.") {
                            // Changing the server URL is behind the PIN even though it does not
                            // loosen filtering directly.
                            VpnRuntime.serverUrl = url
                            toast("Saved")
                        }
                    },
                    modifier = body,
                    // Offered only where DevEscape reports itself available.
                    onResetEverything = if (DevEscape.isAvailable(this)) ({
                        // When DevEscape is not available, AdvancedScreen receives null for this
                        // callback instead of a reset action.
                        DevEscape.run(this)
                        toast("Everything switched off")
                    }) else null
                )
                // Allowing from the lookup log uses the same path as a blocked entry on the Sites
                // tab: a block-log rule without subdomains.
                Page.Lookups -> ActivityScreen(
                    state = ui,
                    onAllow = { raw -> allowOrAsk(raw, false, true) },
                    onBlock = { blockSite(it) },
                    modifier = body
                )
            }
        }
    }

    /** What still needs the PIN, held until they give it. */
    private class PendingUnlock(val reason: String, val action: () -> Unit)

    /**
     * Notifications became a runtime permission in Android 13 (TIRAMISU), so older versions count
     * it as granted.
     */
    private fun hasNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED

    /** Loads the lists on a background thread and hands them to the runtime. */
    fun reloadLists() {
        // ListRepository.load runs on a new thread so the main thread does not wait for it. Each
        // call starts its own thread.
        Thread { VpnRuntime.setBlocklists(ListRepository.load(this)) }.start()
    }

    /**
     * Uses the short duration for every message on this screen.
     */
    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * These strings are stored in the onboarding preferences and compared on every launch.
     * Renaming one would make installs that are already set up lose their role or onboarded state.
     */
    private companion object {
        const val KEY_ONBOARDED = "onboarded"
        const val KEY_ROLE = "role"
        const val ROLE_PROTECTED = "protected"
        const val ROLE_PARTNER = "partner"
    }
}
