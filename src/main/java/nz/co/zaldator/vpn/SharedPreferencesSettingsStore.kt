/*
 * Persists the filter's Settings in a private SharedPreferences file and rebuilds them on load,
 * while also handing out a separate store for lookup tallies. load reads each key with its own
 * fallback and wraps the whole read, so any thrown error yields a default Settings instead of a
 * crash. save writes every field in one editor batch. Both methods depend on the same companion
 * key constants, so renaming one leaves the old stored value unread.
 */
package nz.co.zaldator.vpn

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import nz.co.zaldator.filter.AllowRuleCodec
import nz.co.zaldator.proxy.FilterMode
import nz.co.zaldator.proxy.LookupTally

/**
 * The persisted settings. Reads are defensive: anything unreadable falls back to the defaults
 * rather than throwing.
 */
class SharedPreferencesSettingsStore(
    context: Context,
) : SettingsStore {
    /**
     * The application context is used so this long-lived store does not keep a shorter-lived
     * context alive.
     */
    private val preferences =
        context.applicationContext.getSharedPreferences(
            "bulwark.settings",
            Context.MODE_PRIVATE,
        )

    /**
     * Created once per store, so lookupStore returns the same instance on every call.
     */
    private val lookups: LookupTally.Store = SharedPreferencesLookupStore(context)

    override fun lookupStore(): LookupTally.Store = lookups

    override fun load(): Settings =
        try {
            // Each field falls back on its own. An unknown mode string, such as one naming a
            // removed enum constant, becomes ENFORCE through runCatching without reaching the
            // outer catch. Blank strings become null, and a missing device name becomes "phone".
            // String sets are copied with toSet so the result is detached from the set returned by
            // preferences.
            Settings(
                mode =
                    preferences
                        .getString(KEY_MODE, null)
                        ?.let { runCatching { FilterMode.valueOf(it) }.getOrDefault(FilterMode.ENFORCE) }
                        ?: FilterMode.ENFORCE,
                safeSearchEnabled = preferences.getBoolean(KEY_SAFE_SEARCH, true),
                youTubeStrict = preferences.getBoolean(KEY_YOUTUBE_STRICT, false),
                youTubeRestricted = preferences.getBoolean(KEY_YOUTUBE_RESTRICTED, true),
                allowRules = AllowRuleCodec.decode(preferences.getString(KEY_ALLOW_RULES, null)),
                disabledCategories = preferences.getStringSet(KEY_DISABLED, emptySet())?.toSet() ?: emptySet(),
                dohEndpoint = preferences.getString(KEY_DOH, null)?.takeIf { it.isNotBlank() },
                serverUrl = preferences.getString(KEY_SERVER_URL, null)?.takeIf { it.isNotBlank() },
                deviceToken = preferences.getString(KEY_DEVICE_TOKEN, null)?.takeIf { it.isNotBlank() },
                deviceName = preferences.getString(KEY_DEVICE_NAME, null) ?: "phone",
                phoneToken = preferences.getString(KEY_PHONE_TOKEN, null)?.takeIf { it.isNotBlank() },
                phoneOwner = preferences.getString(KEY_PHONE_OWNER, null)?.takeIf { it.isNotBlank() },
                reportedSites = preferences.getStringSet(KEY_REPORTED, emptySet())?.toSet() ?: emptySet(),
                blockedForEveryone =
                    preferences.getStringSet(KEY_BLOCKED_FOR_EVERYONE, emptySet())?.toSet() ?: emptySet(),
            )
        } catch (error: Throwable) {
            // Corrupt or unreadable prefs reset to the defaults instead of failing.
            Log.e(TAG, "settings unreadable, falling back to defaults", error)
            // One unreadable field discards every stored value, not just the bad one.
            Settings()
        }

    override fun save(settings: Settings) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        // Passing null to putString removes that key, so a cleared token or endpoint reads back as
        // null.
        preferences
            .edit()
            .putString(KEY_MODE, settings.mode.name)
            .putBoolean(KEY_SAFE_SEARCH, settings.safeSearchEnabled)
            .putBoolean(KEY_YOUTUBE_STRICT, settings.youTubeStrict)
            .putBoolean(KEY_YOUTUBE_RESTRICTED, settings.youTubeRestricted)
            .putString(KEY_ALLOW_RULES, AllowRuleCodec.encode(settings.allowRules))
            .putStringSet(KEY_DISABLED, settings.disabledCategories)
            .putString(KEY_DOH, settings.dohEndpoint)
            .putString(KEY_SERVER_URL, settings.serverUrl)
            .putString(KEY_DEVICE_TOKEN, settings.deviceToken)
            .putString(KEY_DEVICE_NAME, settings.deviceName)
            .putString(KEY_PHONE_TOKEN, settings.phoneToken)
            .putString(KEY_PHONE_OWNER, settings.phoneOwner)
            .putStringSet(KEY_REPORTED, settings.reportedSites)
            .putStringSet(KEY_BLOCKED_FOR_EVERYONE, settings.blockedForEveryone)
            .apply()
    }

    /**
     * These strings are the stored key names, so changing any of them loses existing saved data.
     */
    private companion object {
        const val TAG = "BulwarkSettings"
        const val KEY_MODE = "mode"
        const val KEY_SAFE_SEARCH = "safeSearch"
        const val KEY_YOUTUBE_STRICT = "youTubeStrict"
        const val KEY_YOUTUBE_RESTRICTED = "youTubeRestricted"
        const val KEY_ALLOW_RULES = "allowRules"
        const val KEY_DISABLED = "disabledCategories"
        const val KEY_DOH = "dohEndpoint"
        const val KEY_SERVER_URL = "serverUrl"
        const val KEY_DEVICE_TOKEN = "deviceToken"
        const val KEY_DEVICE_NAME = "deviceName"
        const val KEY_PHONE_TOKEN = "phoneToken"
        const val KEY_PHONE_OWNER = "phoneOwner"
        const val KEY_REPORTED = "reportedSites"
        const val KEY_BLOCKED_FOR_EVERYONE = "blockedForEveryone"
    }
}
