package nz.co.zaldator.account

import android.content.Context

/**
 * The sign-in cookie and the account details cached alongside it.
 */
class AccountStore(context: Context) {

    private val preferences = context.applicationContext
        .getSharedPreferences("bulwark.account", Context.MODE_PRIVATE)

    var cookie: String?
        get() = preferences.getString("cookie", null)
        set(value) {
            // Setting null removes the key, which makes signedIn false.
            preferences.edit().putString("cookie", value).apply()
        }

    val signedIn: Boolean get() = cookie != null

    /** Cached by [remember]. */
    val id: String? get() = preferences.getString("id", null)
    val name: String? get() = preferences.getString("name", null)

    /**
     * The stored feed cursor, or null when none is stored (kept as -1).
     */
    var feedCursor: Long?
        get() = preferences.getLong("feedCursor", -1).takeIf { it >= 0 }
        set(value) {
            // Null is stored as -1 and the getter maps any negative value back to null, so
            // negative cursors can't be kept.
            preferences.edit().putLong("feedCursor", value ?: -1).apply()
        }

    val email: String? get() = preferences.getString("email", null)

    /** The highest milestone already seen; 0 when none. */
    var milestoneSeen: Int
        get() = preferences.getInt("milestoneSeen", 0)
        set(value) {
            preferences.edit().putInt("milestoneSeen", value).apply()
        }

    fun remember(me: AccountClient.Me) {
        // Written together; a null field removes its key.
        preferences.edit().putString("id", me.id).putString("name", me.name)
            .putString("email", me.email)
            .apply()
    }

    /** Clears the cookie, the cached account details and the feed cursor. */
    fun forget() {
        // milestoneSeen is not cleared, so it survives signing out.
        preferences.edit().remove("cookie").remove("id").remove("name")
            .remove("email").remove("feedCursor")
            .apply()
    }
}
