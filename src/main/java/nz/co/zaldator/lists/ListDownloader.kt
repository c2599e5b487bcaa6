package nz.co.zaldator.lists

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Keeps the blocklists on the device fresh.
 *
 * The network and the clock are passed in rather than read straight off the device, so
 * this class can be driven with nothing more than a connection factory and a store.
 */
class ListDownloader(
    private val directory: File,
    private val store: UpdateStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val connectTimeoutMillis: Int = 15_000,
    private val readTimeoutMillis: Int = 60_000,
    private val openConnection: (String) -> HttpURLConnection = { url ->
        URL(url).openConnection() as HttpURLConnection
    },
) {

    fun fileFor(source: ListSource): File = File(directory, "${source.id}.txt")

    fun update(source: ListSource): UpdateResult {
        directory.mkdirs()
        val target = fileFor(source)
        val previous = store.record(source.id)

        // With the default factory nothing is sent yet, so only a bad URL or a factory error fails
        // here; network errors appear at responseCode below.
        val connection = try {
            openConnection(source.url).apply {
                connectTimeout = connectTimeoutMillis
                readTimeout = readTimeoutMillis
                // Identify the app and ask for the body without any content encoding.
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Accept-Encoding", "identity")
                // Only ask "has it changed" while the file is still on disk. A conditional
                // GET that names a validator for a file we no longer have could answer 304
                // and leave us without a list.
                if (target.isFile) {
                    previous?.etag?.let { setRequestProperty("If-None-Match", it) }
                    previous?.lastModified?.let { setRequestProperty("If-Modified-Since", it) }
                }
            }
        } catch (e: Exception) {
            return UpdateResult.Failed(source.id, "could not connect: ${e.message}")
        }

        return try {
            // Reading responseCode sends the request, so a network IOException here becomes a
            // Failed result.
            when (val code = connection.responseCode) {
                HttpURLConnection.HTTP_NOT_MODIFIED -> {
                    // A 304 keeps the stored validators and size and only refreshes the success
                    // time.
                    store.put(
                        source.id,
                        (previous ?: UpdateRecord()).copy(lastSuccessMillis = clock()),
                    )
                    UpdateResult.NotModified(source.id)
                }
                HttpURLConnection.HTTP_OK -> writeBody(source, connection, target)
                else -> UpdateResult.Failed(source.id, "HTTP $code")
            }
        } catch (e: IOException) {
            UpdateResult.Failed(source.id, e.message ?: "download failed")
        } finally {
            // A disconnect error is swallowed so it cannot replace the result already chosen.
            runCatching { connection.disconnect() }
        }
    }

    /**
     * Stream to a partial file first and renames it into place only once the whole body
     * has arrived. An interrupted download then leaves the previous list on disk instead
     * of a truncated one.
     */
    private fun writeBody(
        source: ListSource,
        connection: HttpURLConnection,
        target: File,
    ): UpdateResult {
        // There is one partial name per source, so a leftover from an interrupted run is truncated
        // when it is reopened.
        val partial = File(directory, "${source.id}.txt.part")

        val bytes = try {
            FileOutputStream(partial).use { out -> connection.inputStream.use { it.copyTo(out) } }
            // Both streams are closed by now, so the length counts every byte written.
            partial.length()
        } catch (e: IOException) {
            partial.delete()
            return UpdateResult.Failed(source.id, e.message ?: "download failed")
        }

        if (bytes == 0L) {
            // A 200 with an empty body is not a list update. Treating it as success would
            // overwrite a working list with nothing at all.
            partial.delete()
            return UpdateResult.Failed(source.id, "empty response")
        }

        if (!partial.renameTo(target)) {
            // renameTo is not guaranteed to replace the destination, so fall back to a
            // copy and clean up the partial file ourselves.
            val copied = runCatching { partial.copyTo(target, overwrite = true) }.isSuccess
            partial.delete()
            if (!copied) return UpdateResult.Failed(source.id, "could not replace ${target.name}")
        }

        // The record is written only once the file is in place. A missing header becomes null, so
        // the next request sends only the validators this response gave.
        store.put(
            source.id,
            UpdateRecord(
                etag = connection.getHeaderField("ETag"),
                lastModified = connection.getHeaderField("Last-Modified"),
                lastSuccessMillis = clock(),
                sizeBytes = bytes,
            ),
        )
        return UpdateResult.Downloaded(source.id, bytes)
    }

    // Sources are fetched one after another. A failure comes back as a result and does not stop
    // the rest, and results keep the order of sources.
    fun updateAll(
        sources: List<ListSource>,
        onProgress: (ListSource, UpdateResult) -> Unit = { _, _ -> },
    ): List<UpdateResult> = sources.map { source ->
        val result = update(source)
        onProgress(source, result)
        result
    }

    private companion object {
        const val USER_AGENT = "Bulwark/0.1 (+https://bulwark.example/lists)"
    }
}
