/*
 * Stores per-list update records in a private SharedPreferences file, one key for each record
 * field, each key prefixed by the list id. put writes all four fields in one asynchronous apply,
 * record reads them back, and all gathers the records for the ListCatalog.ALL entries that have
 * one.
 */
package nz.co.zaldator

import android.content.Context
import nz.co.zaldator.lists.ListCatalog
import nz.co.zaldator.lists.UpdateRecord
import nz.co.zaldator.lists.UpdateStore

class SharedPreferencesUpdateStore(context: Context) : UpdateStore {

    private val preferences = context.applicationContext
        .getSharedPreferences("bulwark.lists", Context.MODE_PRIVATE)

    override fun record(id: String): UpdateRecord? {
        // The ".success" key alone marks that a record exists, so ids never put return null, while
        // a stored null etag or modified value reads back as null.
        if (!preferences.contains("$id.success")) return null
        return UpdateRecord(
            preferences.getString("$id.etag", null),
            preferences.getString("$id.modified", null),
            preferences.getLong("$id.success", 0),
            preferences.getLong("$id.size", 0),
        )
    }

    override fun put(id: String, record: UpdateRecord) {
        preferences.edit()
            .putString("$id.etag", record.etag)
            .putString("$id.modified", record.lastModified)
            .putLong("$id.success", record.lastSuccessMillis)
            .putLong("$id.size", record.sizeBytes)
            .apply()
    }

    /**
     * Only ids in ListCatalog.ALL are looked up, so records stored under any other id are left
     * out.
     */
    override fun all(): Map<String, UpdateRecord> =
        ListCatalog.ALL.mapNotNull { source -> record(source.id)?.let { source.id to it } }.toMap()
}
