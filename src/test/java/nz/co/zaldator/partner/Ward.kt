package nz.co.zaldator.partner

import android.content.Context
import android.content.ContextWrapper
import nz.co.zaldator.account.AccountClient
import nz.co.zaldator.account.AccountStore
import nz.co.zaldator.proxy.LookupTally
import nz.co.zaldator.stubs.AccountService
import nz.co.zaldator.vpn.Heartbeat
import nz.co.zaldator.vpn.SharedPreferencesSettingsStore
import nz.co.zaldator.vpn.VpnRuntime

/** Starts the account-service stand-in and points this phone's server URL setting at it. */
fun startService(app: Context): AccountService {
    VpnRuntime.bind(SharedPreferencesSettingsStore(app))
    return AccountService(0).start().also { VpnRuntime.serverUrl = it.url }
}

/**
 * The protected phone beside the partner phone: its own account store (its own preferences), its
 * account signed up, its phone enrolled, and its heartbeat and site requests through vpn.Heartbeat.
 */
class Ward(app: Context, val name: String) {
    val client = AccountClient(AccountStore(object : ContextWrapper(app) {
        override fun getApplicationContext() = this
        override fun getSharedPreferences(file: String, mode: Int) = app.getSharedPreferences("ward.$file", mode)
    }))
    private val phone: Heartbeat

    init {
        client.signUp(name, "$name@ward.test", "password1")
        phone = Heartbeat(VpnRuntime.serviceUrl, client.enrol("$name's phone"), 5_000)
    }

    fun invite(): String = client.invite().code

    fun heartbeat(state: String, counts: Map<String, Int> = emptyMap()): String? = phone.report(
        Heartbeat.Report("$name's phone", state, true, null, null, 1000, emptyList(), LookupTally.Snapshot(counts, emptyList())),
    )

    fun ask(domain: String) = phone.requestSite(domain, false, "homework")
}
