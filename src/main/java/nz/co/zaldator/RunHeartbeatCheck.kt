package nz.co.zaldator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends a heartbeat right now and reports whether the server answered. */
internal suspend fun MainActivity.runHeartbeatCheck() {
    // The report runs on IO; the toast follows on the caller's context.
    val ok = withContext(Dispatchers.IO) { HeartbeatWorker.reportNow(this@runHeartbeatCheck) }
    toast(if (ok) "Up to date" else "Couldn't reach the service")
}
