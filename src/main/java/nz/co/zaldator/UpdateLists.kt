package nz.co.zaldator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads the lists on demand and reports back (including failure)
 * when it is done.
 */
internal suspend fun MainActivity.updateLists() {
    // Runs on IO; failures come back in the Result rather than thrown.
    val result = withContext(Dispatchers.IO) { ListRepository.download(this@updateLists) }
    result.onSuccess {
        toast("Lists up to date")
        // Reload only on success.
        reloadLists()
    }
    result.onFailure { toast("Update failed: ${it.message}") }
}
