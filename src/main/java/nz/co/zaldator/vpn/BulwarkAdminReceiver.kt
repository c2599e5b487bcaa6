package nz.co.zaldator.vpn

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Makes the app a device admin. An admin's app cannot be uninstalled; it must
 * first be deactivated in Settings.
 *
 * Enabling and disabling are recorded in [VpnRuntime].
 */
class BulwarkAdminReceiver : DeviceAdminReceiver() {

    /**
     * Shown by the system in the confirmation before deactivation proceeds.
     */
    override fun onDisableRequested(context: Context, intent: Intent): CharSequence =
        "Turning this off removes Two Flags' uninstall protection. Your admin will be told that it happened."

    override fun onEnabled(context: Context, intent: Intent) {
        Log.i(TAG, "device admin enabled")
        VpnRuntime.adminActive = true
    }

    override fun onDisabled(context: Context, intent: Intent) {
        Log.w(TAG, "device admin disabled")
        VpnRuntime.adminActive = false
        // The time is kept so the disable can be reported later.
        VpnRuntime.adminDisabledAtMillis = System.currentTimeMillis()
    }

    companion object {
        private const val TAG = "BulwarkAdmin"

        /**
         * Built from the application context so every caller gets the same component.
         */
        fun component(context: Context): ComponentName =
            ComponentName(context.applicationContext, BulwarkAdminReceiver::class.java)

        fun isActive(context: Context): Boolean {
            // Without a DevicePolicyManager the admin is reported inactive.
            val dpm = context.getSystemService(DevicePolicyManager::class.java) ?: return false
            return dpm.isAdminActive(component(context))
        }

        /** The system screen that asks the user to make this an admin. */
        fun enableIntent(context: Context): Intent =
            Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, component(context))
                .putExtra(
                    DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "Stops Two Flags being uninstalled without deactivating it first.",
                )
    }
}
