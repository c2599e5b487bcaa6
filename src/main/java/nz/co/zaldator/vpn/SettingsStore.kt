package nz.co.zaldator.vpn

import nz.co.zaldator.proxy.LookupTally

interface SettingsStore {
    fun load(): Settings
    fun save(settings: Settings)

    /** Where the per-domain lookup tally is kept, or null if there is none. */
    fun lookupStore(): LookupTally.Store? = null
}
