package nz.co.zaldator.ui

import android.content.Context

/**
 * The names this phone's partners have given for themselves, kept in local preferences.
 */
internal object PatrolNames {
    private const val PREFS = "bulwark.patrol"
    private const val KEY = "names"

    fun save(context: Context, names: List<String>) {
        // Names are stored newline-separated, so a name may not contain one.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, names.joinToString("\n") { it.replace('\n', ' ') }).apply()
    }

    /**
     * Blank entries are dropped, so saving an empty list loads back as empty.
     */
    fun load(context: Context): List<String> =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()
}

/**
 * The patrol line: the partners' names when there is exactly one name per partner, and otherwise
 * the count alone.
 */
internal fun patrolLine(count: Int, names: List<String>): String = when {
    // Names are shown only when there is one per partner; otherwise the count is used.
    names.size == count && count > 0 -> when (count) {
        1 -> "${names[0]} on patrol"
        2 -> "${names[0]} and ${names[1]} on patrol"
        3 -> "${names[0]}, ${names[1]} and ${names[2]} on patrol"
        else -> "${names[0]}, ${names[1]} and ${count - 2} others on patrol"
    }
    // A count of zero falls through to the plural form: "0 partners on patrol".
    count == 1 -> "1 partner on patrol"
    else -> "$count partners on patrol"
}
