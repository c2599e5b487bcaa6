package nz.co.zaldator

import android.graphics.Bitmap
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import nz.co.zaldator.stubs.AccountService
import nz.co.zaldator.stubs.ListHost
import nz.co.zaldator.stubs.LocalDns
import nz.co.zaldator.stubs.ShadowLocalNetwork
import nz.co.zaldator.stubs.ShadowTunBuilder
import nz.co.zaldator.stubs.ShadowTunVpnService
import nz.co.zaldator.vpn.SharedPreferencesSettingsStore
import nz.co.zaldator.vpn.VpnRuntime
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host, Robolectric, with the stand-ins of stubs/ (README): the tun device,
 * the upstream DNS responder, the list host and the account service, which the app reaches through
 * its server URL setting. Launches MainActivity as Android would and saves the screen it opens on
 * to target/screens/start.png (`mvn -B test -Dtest=Start`).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowTunBuilder::class, ShadowTunVpnService::class, ShadowLocalNetwork::class])
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val dns = LocalDns().also { LocalDns.redirect(it) }
        val lists = ListHost.start()
        val service = AccountService().start()
        VpnRuntime.bind(SharedPreferencesSettingsStore(app))
        VpnRuntime.serverUrl = service.url
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val bitmap = activity.findViewById<ViewGroup>(android.R.id.content)!!.drawToBitmap()
                File("target/screens").mkdirs()
                File("target/screens/start.png").outputStream().use {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }
        }
        service.stop()
        lists.close()
        dns.close()
    }
}
