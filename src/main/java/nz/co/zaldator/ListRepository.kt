package nz.co.zaldator

import android.content.Context
import android.util.Log

import java.io.File

import kotlin.io.extension
import kotlin.io.nameWithoutExtension

import nz.co.zaldator.filter.BlockCategory
import nz.co.zaldator.filter.BlockCategoryBuilder
import nz.co.zaldator.filter.BlocklistStore
import nz.co.zaldator.filter.ListParser
import nz.co.zaldator.lists.ListCatalog
import nz.co.zaldator.lists.ListDownloader
import nz.co.zaldator.lists.UpdateResult

/**
 * Turns a folder of plain list files into the [BlocklistStore] the engine
 * filters against, and keeps that folder up to date.
 */
object ListRepository {

    private const val TAG = "BulwarkLists"

    /**
     * mkdirs runs on every call, so the folder exists before anything lists or writes into it; its
     * result is ignored because the folder may already exist.
     */
    fun listsDir(context: Context): File =
        File(context.filesDir, "lists").apply { mkdirs() }

    /** Test domains for the dev escape hatch. */
    val DEV_TEST_DOMAINS = listOf(
        "exampleadultsite.com",
        "neverssl.com",
        "httpforever.com",
        "nip.io",
    )

    /**
     * Build matchers from every list file on disk. One unreadable file must
     * not stand between the others and the engine.
     */
    fun load(context: Context): BlocklistStore {
        val categories = ArrayList<BlockCategory>()

        // The dev escape hatch adds its test domains as a category of their own.
        if (DevEscape.isAvailable(context)) {
            categories += BlockCategoryBuilder(0, "dev-test")
                .addAll(DEV_TEST_DOMAINS)
                .build()
        }

        // listFiles returns null when the folder cannot be read, which leaves an empty store
        // rather than an error. Sorting by name keeps category ids stable between loads.
        listsDir(context).listFiles { f -> f.extension == "txt" }
            ?.sortedBy { it.name }
            ?.forEachIndexed { index, file ->
                runCatching {
                    // Id 0 belongs to dev-test, so files are numbered from 1 in name order. Adding
                    // or renaming a file shifts the ids of every file after it.
                    val builder = BlockCategoryBuilder(index + 1, file.nameWithoutExtension)
                    // useLines closes the file even if parsing throws. runCatching then drops only
                    // this file, and a half-built category is never added.
                    val stats = file.useLines { lines -> ListParser.parseInto(lines, builder) }
                    val category = builder.build()
                    Log.i(TAG, "${file.name}: ${stats.accepted} accepted, ${category.size} unique")
                    categories += category
                }.onFailure { Log.e(TAG, "could not read ${file.name}", it) }
            }

        return BlocklistStore(categories)
    }

    /** Fetch and store every default list. Fails naming the lists that could not be fetched. */
    fun download(
        context: Context,
        onProgress: (String) -> Unit = {},
    ): Result<Unit> = runCatching {
        val downloader = ListDownloader(listsDir(context), SharedPreferencesUpdateStore(context))
        val results = downloader.updateAll(ListCatalog.DEFAULT) { source, result ->
            onProgress(
                when (result) {
                    is UpdateResult.Downloaded -> "${source.id}: ${result.bytes / 1024} KB"
                    is UpdateResult.NotModified -> "${source.id}: already current"
                    is UpdateResult.Failed -> "${source.id}: ${result.reason}"
                },
            )
        }
        val failures = results.filterIsInstance<UpdateResult.Failed>()
        // check throws with every failed id and reason, and runCatching turns that into a failed
        // Result. Lists that did download stay on disk.
        check(failures.isEmpty()) { failures.joinToString { "${it.id} (${it.reason})" } }
    }
}
