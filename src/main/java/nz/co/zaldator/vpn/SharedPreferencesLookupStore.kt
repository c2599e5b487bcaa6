/*
 * Keeps a LookupTally snapshot as two strings in a private preferences file: counts as
 * semicolon-separated domain=count pairs, and sites as newline-separated domain|category lines.
 * load reverses what save writes.
 */
package nz.co.zaldator.vpn

import android.content.Context

import nz.co.zaldator.proxy.LookupTally

/** The per-domain lookup tally, kept in its own private preferences. */
class SharedPreferencesLookupStore(context: Context) : LookupTally.Store {

    private val preferences = context.applicationContext
        .getSharedPreferences("bulwark.lookups", Context.MODE_PRIVATE)

    override fun load(): LookupTally.Snapshot? = try {
        LookupTally.Snapshot(
            counts = preferences.getString("counts", null)
                ?.split(';')
                ?.mapNotNull { entry ->
                    val parts = entry.split('=')
                    // Entries without exactly one '=', or with a count that is unparsable or not
                    // positive, are dropped, so "a=3;b=0;c" gives {a=3}.
                    if (parts.size != 2) null else parts[1].toIntOrNull()?.takeIf { it > 0 }?.let { parts[0] to it }
                }?.toMap().orEmpty(),
            sites = preferences.getString("sites", null)
                ?.lines()
                ?.mapNotNull { line ->
                    val parts = line.split('|')
                    // Lines without exactly one '|' are skipped.
                    if (parts.size != 2) null else LookupTally.Site(parts[0], parts[1])
                }.orEmpty(),
        )
    } catch (_: Throwable) {
        // Any failure while reading gives null rather than a partial snapshot.
        null
    }

    override fun save(snapshot: LookupTally.Snapshot) {
        preferences.edit()
            .putString("counts", snapshot.counts.entries.joinToString(";") { "${it.key}=${it.value}" })
            .putString("sites", snapshot.sites.joinToString("\n") { "${it.domain}|${it.category}" })
            .apply()
    }
}
