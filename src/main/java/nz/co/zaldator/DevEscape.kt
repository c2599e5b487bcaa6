package nz.co.zaldator

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.ApplicationInfo

import nz.co.zaldator.filter.PinGate
import nz.co.zaldator.filter.SafeSearchPolicy
import nz.co.zaldator.proxy.FilterMode
import nz.co.zaldator.vpn.BlockerVpnService
import nz.co.zaldator.vpn.BulwarkAdminReceiver
import nz.co.zaldator.vpn.SharedPreferencesPinState
import nz.co.zaldator.vpn.VpnRuntime

/**
 * The developer's way out: on a debuggable build, one action switches everything off, so a
 * test phone is never stuck behind its own PIN, tamper guard or filter.
 */
object DevEscape {

    /** Only debuggable builds have the escape hatch; a release build never does. */
    fun isAvailable(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * Stops the tunnel, clears the PIN, gives up the device admin and puts the filtering
     * settings back to their defaults.
     */
    fun run(context: Context) {
        BlockerVpnService.stop(context)
        PinGate(SharedPreferencesPinState(context)).clear()
        context.getSystemService(DevicePolicyManager::class.java)
            ?.takeIf { BulwarkAdminReceiver.isActive(context) }
            ?.removeActiveAdmin(BulwarkAdminReceiver.component(context))
        VpnRuntime.mode = FilterMode.ENFORCE
        VpnRuntime.safeSearch = SafeSearchPolicy()
        VpnRuntime.dohEndpoint = null
        VpnRuntime.setAllowRules(emptyList())
    }
}
