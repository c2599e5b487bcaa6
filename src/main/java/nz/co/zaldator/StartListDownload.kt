/*
 * Runs the list download on the IO dispatcher, passing each progress message into downloadStatus,
 * then clears downloading whether the download succeeded or failed.
 */
package nz.co.zaldator

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One download; surfaces progress in [downloadStatus], then marks the lists ready. */
internal suspend fun MainActivity.startListDownload(
    downloadStatus: MutableState<String>,
    downloading: MutableState<Boolean>,
    listsReady: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) {
        ListRepository.download(this@startListDownload) { downloadStatus.value = it }
    }
    downloading.value = false
    result.onSuccess {
        listsReady.value = true
        downloadStatus.value = "Lists ready"
        reloadLists()
    }
    // On failure listsReady keeps its earlier value and the status shows the exception's message.
    result.onFailure { downloadStatus.value = "Failed: ${it.message}" }
}
