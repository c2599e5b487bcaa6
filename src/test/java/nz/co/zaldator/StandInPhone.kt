package nz.co.zaldator

import android.app.Application
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.net.HttpURLConnection
import java.net.URL
import nz.co.zaldator.stubs.AccountService
import nz.co.zaldator.vpn.*
import org.json.JSONObject
import org.robolectric.shadows.ShadowToast

/** A protected phone past onboarding, its runtime bound afresh, pointed at a new account-service stand-in. */
internal fun freshPhone(role: String = "protected"): AccountService {
    val app = ApplicationProvider.getApplicationContext<Application>()
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    unbindRuntime()
    VpnRuntime.bind(SharedPreferencesSettingsStore(app))
    VpnRuntime.lookups.commit(VpnRuntime.lookups.snapshot())
    VpnRuntime.pendingRequests = emptyList()
    VpnRuntime.sendSites = false
    VpnRuntime.setBlockedForEveryone(emptySet())
    app.getSharedPreferences("bulwark.onboarding", 0).edit()
        .putBoolean("onboarded", true).putString("role", role).commit()
    return AccountService().start().also { VpnRuntime.serverUrl = it.url }
}

/** Calls the stand-in as another person's phone would; returns the reply and any session cookie. */
internal fun AccountService.call(path: String, body: JSONObject? = null, cookie: String? = null): Pair<JSONObject, String?> {
    val c = URL(url + path).openConnection() as HttpURLConnection
    cookie?.let { c.setRequestProperty("Cookie", it) }
    if (body != null) {
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    val text = (if (c.responseCode < 300) c.inputStream else c.errorStream).use { String(it.readBytes()) }
    return JSONObject(text) to c.getHeaderField("Set-Cookie")?.substringBefore(';')
}

/** Signs up [name] as a partner and accepts [code] with [pin]; returns the partner's cookie. */
internal fun AccountService.partnerJoins(name: String, code: String, pin: String = "2468"): String {
    val cookie = call("/api/v2/signup", JSONObject().put("name", name).put("email", "$name@example.nz")
        .put("password", "password1")).second!!
    call("/api/v2/invites/accept", JSONObject().put("code", code).put("pin", pin), cookie)
    return cookie
}

internal fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.see(text: String, substring: Boolean = false) = waitUntil(10_000) {
    runCatching { onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring)) }.isSuccess
}

internal fun ComposeTestRule.tap(text: String) {
    onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
    onNode(hasText(text) and hasClickAction()).performClick()
}

/** Waits for the toast; idling runs what the main looper holds, where effects run on it. */
internal fun ComposeTestRule.toast(text: String) = waitUntil(10_000) { waitForIdle(); ShadowToast.getTextOfLatestToast() == text }
