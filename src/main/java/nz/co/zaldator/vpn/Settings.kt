package nz.co.zaldator.vpn

import nz.co.zaldator.filter.AllowRule
import nz.co.zaldator.proxy.FilterMode

/** Everything the filter needs. */
data class Settings(
    val mode: FilterMode = FilterMode.ENFORCE,
    val safeSearchEnabled: Boolean = true,
    val youTubeStrict: Boolean = false,
    val youTubeRestricted: Boolean = true,
    val allowRules: List<AllowRule> = emptyList(),

    /** Category ids that have been switched off. */
    val disabledCategories: Set<String> = emptySet(),

    /** DNS-over-HTTPS endpoint, or null if none is set. */
    val dohEndpoint: String? = null,

    /** Server address, e.g. "https://203.0.113.9". null = not connected. */
    val serverUrl: String? = null,
    /** Device bearer token, or null. */
    val deviceToken: String? = null,
    val deviceName: String = "phone",

    /** Bearer token for remote management, or null. */
    val phoneToken: String? = null,
    /** Who enrolled the phone, or null. */
    val phoneOwner: String? = null,

    /** Domains reported from this device. */
    val reportedSites: Set<String> = emptySet(),

    /** Domains blocked for every seat. */
    val blockedForEveryone: Set<String> = emptySet(),
)
