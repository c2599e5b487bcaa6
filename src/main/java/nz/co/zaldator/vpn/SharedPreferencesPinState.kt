/*
 * Backs each PinGate.State property with one key in a private preferences file, so every read goes
 * to preferences and every assignment writes straight away.
 */
package nz.co.zaldator.vpn

import android.content.Context

import nz.co.zaldator.filter.PinGate

/** PIN material, kept in its own preferences file. */
class SharedPreferencesPinState(context: Context) : PinGate.State {

    private val preferences = context.applicationContext
        .getSharedPreferences("bulwark.pin", Context.MODE_PRIVATE)

    override var saltHex: String?
        get() = preferences.getString("salt", null)
        set(value) = preferences.edit().putString("salt", value).apply()

    override var hashHex: String?
        get() = preferences.getString("hash", null)
        set(value) = preferences.edit().putString("hash", value).apply()

    /**
     * Reads 0 when nothing has been stored.
     */
    override var failedAttempts: Int
        get() = preferences.getInt("failed", 0)
        set(value) = preferences.edit().putInt("failed", value).apply()

    override var lockedUntilMillis: Long
        get() = preferences.getLong("lockedUntil", 0L)
        set(value) {
            // commit writes synchronously, unlike the apply used for salt, hash and failed
            // attempts, so the value is stored before the setter returns.
            preferences.edit().putLong("lockedUntil", value).commit()
        }

    override var partnerPins: String?
        get() = preferences.getString("partnerPins", null)
        set(value) {
            preferences.edit().putString("partnerPins", value).commit()
        }

}
