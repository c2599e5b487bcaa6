package nz.co.zaldator.account

import android.content.Context
import android.os.Build
import android.provider.Settings
import nz.co.zaldator.HeartbeatWorker
import nz.co.zaldator.vpn.VpnRuntime

object PhoneEnrolment {

    const val DEFAULT_NAME = "phone"

    /** The phone is enrolled to an owner other than [me]. */
    fun belongsToSomeoneElse(me: AccountClient.Me): Boolean {
        val owner = VpnRuntime.phoneOwner
        // An enrolment with no recorded owner doesn't count as someone else's.
        return VpnRuntime.isEnrolled && owner != null && owner != me.id
    }

    /** The phone is enrolled and owned by [me]. */
    fun isEnrolledTo(me: AccountClient.Me): Boolean =
        VpnRuntime.isEnrolled && VpnRuntime.phoneOwner == me.id

    fun enrol(context: Context, client: AccountClient, me: AccountClient.Me) {
        // The phone is saved locally only after this call returns, so a throw here leaves
        // VpnRuntime unchanged.
        val token = client.enrol(nameFor(context))
        VpnRuntime.setPhone(token, me.id)
        HeartbeatWorker.reportNow(context)
    }

    /**
     * The name to report for this phone: a name already set on [VpnRuntime], else the
     * system's device name, else manufacturer and model.
     */
    fun nameFor(context: Context): String {
        val saved = VpnRuntime.deviceName
        // DEFAULT_NAME counts as unset; any other saved name is cleaned again before use.
        if (saved != DEFAULT_NAME) return deviceName(saved)

        // A failed read or a blank value falls through to manufacturer and model.
        val raw = runCatching {
            Settings.Global.getString(context.contentResolver, "device_name")
        }.getOrNull()?.takeIf { it.isNotBlank() }
        if (raw != null) return deviceName(raw)

        // Last resort: only the manufacturer gets its first letter capitalised.
        val brand = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        return deviceName("$brand ${Build.MODEL}")
    }

    /**
     * Replaces characters outside letters, digits, spaces and `._'()-` with spaces,
     * collapses runs of spaces and keeps at most 40 characters. Falls back to
     * [DEFAULT_NAME] when the result is empty or doesn't start with a letter or digit.
     */
    internal fun deviceName(raw: String): String {
        val disallowed    = Regex("[^A-Za-z0-9 ._'()-]")
        val spaceSequence = Regex(" +")
        // For example, "  Ann's Phone!! " becomes "Ann's Phone". The second trim drops a space
        // left by cutting at 40.
        val cleaned = raw.replace(disallowed, " ").trim().replace(spaceSequence, " ")
            .take(40).trim()
        // For example, "(work)" starts with '(' and falls back to DEFAULT_NAME.
        if (cleaned.isEmpty() || !cleaned[0].isLetterOrDigit()) return DEFAULT_NAME
        return cleaned
    }
}
