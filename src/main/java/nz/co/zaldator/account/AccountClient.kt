/*
 * Wraps the account service's JSON-over-HTTP API: each public method builds a JSON body, sends it
 * through call, checks and parses the reply through ok, and maps the fields into the small data
 * classes declared beside it. The only state is the session cookie and remembered account in
 * AccountStore: call attaches the stored cookie to every request, startSession writes it, and ok
 * and signOut clear it. signUp or signIn must run first for session-bound calls to succeed. Every
 * method does blocking network I/O on the calling thread, one request after another.
 */
package nz.co.zaldator.account

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import nz.co.zaldator.filter.FeedDigest
import nz.co.zaldator.vpn.VpnRuntime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to the account service from the phone itself: sessions,
 * invites, streaks, people and the requests queue are all reachable here.
 *
 * The session cookie is kept in [AccountStore] and replayed by hand;
 * no global cookie handler, no shared state.
 */
class AccountClient(private val store: AccountStore) {

    /**
     * The signed-in account as parsed by startSession and me, which also pass it to
     * store.remember.
     */
    data class Me(
        val id: String,
        val name: String,
        val email: String,
        /**
         * Whether the email has been confirmed. Treated as confirmed
         * when the service doesn't say.
         */
        val emailVerified: Boolean = true,
    )
    /**
     * removalAsked is read with optBoolean, so it is false when the service leaves it out.
     */
    data class Partner(val id: String, val name: String, val since: Long, val removalAsked: Boolean)
    /**
     * link is only filled by invite(); invites listed in overview always have a null link.
     */
    data class Invite(val code: String, val link: String?, val expiresAt: Long)
    data class Streak(val current: Int, val best: Int)
    /**
     * by is null when the service omits it or sends JSON null, rather than the string "null".
     */
    data class Request(val domain: String, val at: Long, val status: String, val by: String?)
    data class Event(val at: Long, val text: String)

    /**
     * Built by overview from four requests in this order: me, status, partners and people.
     */
    data class Overview(
        val me: Me,
        val locked: Boolean,
        val partners: List<Partner>,
        val invites: List<Invite>,
        val streak: Streak,
        val requests: List<Request>,
        val history: List<Event>,
        val people: List<Person>,
    )

    // --- Sessions -------------------------------------------------

    /** Create the account and a session in one go. */
    fun signUp(name: String, email: String, password: String): Me =
        startSession(
            "/api/v2/signup",
            JSONObject().put("name", name).put("email", email).put("password", password),
        )

    /**
     * A 401 here becomes a ServiceError, not SignedOut, because startSession checks the reply with
     * needsSession set to false.
     */
    fun signIn(email: String, password: String): Me =
        startSession(
            "/api/v2/signin",
            JSONObject().put("email", email).put("password", password),
        )

    /** End the session on the server as well, then forget it locally
     *  whatever the server answers. */
    fun signOut() {
        /**
         * Any failure, including a network error or an expired session, is swallowed so that the
         * local session is always cleared.
         */
        runCatching { call("POST", "/api/v2/signout", "{}") }
        store.forget()
    }

    /**
     * Ask for a reset link. Shows the service's message, or a neutral
     * one that doesn't say whether the email has an account.
     */
    fun requestReset(email: String): String {
        val body = JSONObject().put("email", email)
        // optString returns an empty string when there is no message, which ifBlank turns into the
        // neutral text.
        val said = ok(call("POST", "/api/v2/reset/request", body.toString())).optString("message")
        return said.ifBlank { "If that email has an account, a reset link is on its way." }
    }

    // --- Reading --------------------------------------------------

    /**
     * Everything the start screen needs, in one round of fetches. A
     * session the server no longer recognises forgets itself.
     */
    fun overview(): Overview {
        // me() runs first, so an expired session throws SignedOut and clears the store before the
        // remaining requests are sent.
        val me = me()
        // Status supplies the streak, requests and history. The partners reply supplies locked,
        // partners and invites.
        val status = ok(call("GET", "/api/v2/me/status", null))
        val parts = ok(call("GET", "/api/v2/partners", null))
        val streak = status.optJSONObject("streak")
        return Overview(
            me = me,
            locked = parts.optBoolean("locked"),
            partners = parts.optJSONArray("partners").objects().map {
                // Fields the service leaves out become empty strings, 0 or false, not errors.
                Partner(it.optString("id"), it.optString("name"), it.optLong("since"), it.optBoolean("removalAsked"))
            },
            invites = parts.optJSONArray("invites").objects().map {
                // The partners listing carries no link, so it is set to null here.
                Invite(it.optString("code"), null, it.optLong("expiresAt"))
            },
            streak = Streak(streak?.optInt("current") ?: 0, streak?.optInt("best") ?: 0),
            requests = status.optJSONArray("requests").objects().map {
                // Requests that are not JSON objects are dropped by objects().
                Request(it.optString("domain"), it.optLong("at"), it.optString("status"), it.optStringOrNull("by"))
            },
            history = status.optJSONArray("history").objects()
                .map { Event(it.optLong("at"), it.optString("text")) },
            people = people(),
        )
    }

    // --- Partners -------------------------------------------------

    fun askToRemove(partner: String, reason: String) {
        // personId rejects a malformed id with an IOException before any request is made.
        val body = JSONObject().put("partner", personId(partner)).put("reason", reason)
        post("/api/v2/partners/removal", body)
    }

    /** A fresh invite code and a link to send it in. */
    fun invite(): Invite {
        // Any 2xx reply counts as success. Missing fields give an empty code, an empty link and an
        // expiry of 0.
        val made = ok(call("POST", "/api/v2/invites", "{}"))
        return Invite(made.optString("code"), made.optString("link"), made.optLong("expiresAt"))
    }

    /** Take an invite code back. */
    fun cancelInvite(code: String) {
        // The reply body is parsed only to confirm success and is then discarded.
        ok(call("POST", "/api/v2/invites/cancel", JSONObject().put("code", code).toString()))
    }

    // --- Enrolment ------------------------------------------------

    /**
     * Enrol this phone under the signed-in account and return the key
     * the service gives it.
     */
    fun enrol(deviceName: String): String {
        // Sent with the stored cookie, so enrolment is tied to the current session.
        val reply = call(
            "POST", "/api/v2/devices/enrol",
            JSONObject().put("name", deviceName).toString(),
        )
        val token = ok(reply).optString("token")
        // The token must be exactly 64 lowercase hex characters. A missing token reads as an empty
        // string and fails here too.
        if (!TOKEN.matches(token)) throw IOException("The service didn't give this phone a key. Try again.")
        return token
    }

    // --- People ---------------------------------------------------

    /**
     * kind is how the service names this person's link to you ("ward", "mutual"), state is the
     * protection state over their phones ("ok", "watching", "stopped", "silent") and paused whether
     * their protection is paused. Each is empty or false when the service leaves it out.
     */
    data class Person(
        val id: String,
        val name: String,
        val since: Long,
        val kind: String = "",
        val state: String = "",
        val paused: Boolean = false,
    )
    /**
     * lastSeen, uninstallProtection and entries are null when the service sends null or omits
     * them, so "unknown" stays distinct from 0 or false.
     */
    data class Device(
        val name: String,
        val state: String,
        val lastSeen: Long?,
        val uninstallProtection: Boolean?,
        val entries: Long?,
        val localAllow: List<String>,
    )
    data class Waiting(
        val id: String,
        val domain: String,
        val subtree: Boolean,
        val reason: String,
        val at: Long,
        val device: String?,
    )
    data class Allowed(
        val domain: String,
        val subtree: Boolean,
        val note: String,
        val by: String?,
    )
    /**
     * When the service sends no alerts object, person() falls back to requests on, lookups off and
     * categories only.
     */
    data class Alerts(val requests: Boolean, val lookups: Boolean, val siteNames: Boolean)
    data class PersonDetail(
        val person: Person,
        val devices: List<Device>,
        val requests: List<Waiting>,
        val allow: List<Allowed>,
        val streak: Streak,
        val otherPartners: List<String>,
        val alerts: Alerts,
        val history: List<Event>,
        /**
         * Whether this person looks after you as well, so each of you is the other's partner.
         * False when the service leaves it out.
         */
        val self: Boolean = false,
    )

    /**
     * Each entry goes through the private person(JSONObject) overload. Non-object entries are
     * skipped.
     */
    fun people(): List<Person> =
        ok(call("GET", "/api/v2/people", null)).optJSONArray("people").objects().map(::person)

    fun person(id: String): PersonDetail {
        /**
         * The id is checked against the 32-hex pattern before it is spliced into the path.
         */
        val d = ok(call("GET", "/api/v2/people/${personId(id)}", null))
        val streak = d.optJSONObject("streak")
        val notifs = d.optJSONObject("alerts")
        return PersonDetail(
            person = person(d.optJSONObject("person") ?: JSONObject()),
            devices = d.optJSONArray("devices").objects().map {
                Device(
                    it.optString("name"), it.optString("state"), it.nullableLong("lastSeen"),
                    if (it.isNull("uninstallProtection")) null else it.optBoolean("uninstallProtection"),
                    it.nullableLong("entries"), it.optJSONArray("localAllow").strings(),
                )
            },
            requests = d.optJSONArray("requests").objects().map {
                // device is null when the request names no device.
                Waiting(
                    it.optString("id"), it.optString("domain"), it.optBoolean("subtree"),
                    it.optString("reason"), it.optLong("at"), it.optStringOrNull("device"),
                )
            },
            allow = d.optJSONArray("allow").objects().map {
                Allowed(it.optString("domain"), it.optBoolean("subtree"), it.optString("note"), it.optStringOrNull("by"))
            },
            streak = Streak(streak?.optInt("current") ?: 0, streak?.optInt("best") ?: 0),
            otherPartners = d.optJSONArray("otherPartners").strings(),
            alerts = Alerts(
                notifs?.optBoolean("requests") ?: true,
                notifs?.optBoolean("lookups") ?: false,
                // Site names only when the detail asked for is "site".
                notifs?.optString("detail") == "site",
            ),
            history = d.optJSONArray("history").objects().map { Event(it.optLong("at"), it.optString("text")) },
            self = d.optBoolean("self"),
        )
    }

    /** Answer a waiting request, allowing or refusing it. */
    fun answer(person: String, requestId: String, allow: Boolean, subtree: Boolean) {
        // requestId goes into the body unchecked; only the person id is validated.
        val body = JSONObject()
            .put("person", personId(person)).put("id", requestId)
            .put("allow", allow).put("subtree", subtree)
        post("/api/v2/people/requests/answer", body)
    }

    fun addAllowed(person: String, domain: String, subtree: Boolean) {
        val body = JSONObject().put("person", personId(person)).put("domain", domain).put("subtree", subtree)
        post("/api/v2/people/allow/add", body)
    }

    fun removeAllowed(person: String, domain: String) {
        val body = JSONObject().put("person", personId(person)).put("domain", domain)
        post("/api/v2/people/allow/remove", body)
    }

    /** Which alerts to send about this person, and whether they name
     *  sites or only categories. */
    fun setAlerts(person: String, alerts: Alerts) {
        // siteNames is written back as "site" or "category", the same encoding person() reads.
        val body = JSONObject()
            .put("person", personId(person)).put("requests", alerts.requests)
            .put("lookups", alerts.lookups).put("detail", if (alerts.siteNames) "site" else "category")
        post("/api/v2/people/alerts", body)
    }

    fun changePin(person: String, pin: String) {
        val body = JSONObject().put("person", personId(person)).put("pin", pin)
        post("/api/v2/people/pin", body)
    }

    /** Remove them; returns whether they still have other partners. */
    fun leave(person: String): Boolean {
        val body = JSONObject().put("person", personId(person))
        // optBoolean makes a missing field read as false.
        return post("/api/v2/people/leave", body).optBoolean("theyStillHavePartners")
    }

    /** Who sent the invite with this code. Needs no session. */
    fun inviteFrom(code: String): String =
        ok(call("GET", "/api/v2/invites/${inviteCode(code)}", null), needsSession = false).optString("from")

    /** Accept an invite; the server answers with the person it adds. */
    fun acceptInvite(code: String, pin: String): Person {
        // For example, "abcd efgh" is sent as "ABCD-EFGH".
        val body = JSONObject().put("code", inviteCode(code)).put("pin", pin)
        // A reply without a person object yields a Person with empty id and name and since 0.
        return person(post("/api/v2/invites/accept", body).optJSONObject("person") ?: JSONObject())
    }

    /** Events, and the position to ask from next time. */
    data class Feed(val events: List<FeedDigest.Event>, val latest: Long)

    /**
     * Passing null asks for the feed from the start. Otherwise since is added as a query
     * parameter.
     */
    fun feed(since: Long?): Feed {
        val query = since?.let { "?since=$it" } ?: ""
        val root = ok(call("GET", "/api/v2/feed$query", null))
        val events = root.optJSONArray("events").objects().map {
            // Missing detail or person objects are replaced by empty ones, so their fields become
            // empty strings or nulls.
            val d = it.optJSONObject("detail") ?: JSONObject()
            val p = it.optJSONObject("person") ?: JSONObject()
            FeedDigest.Event(
                it.optLong("id"),
                p.optString("id"),
                p.optString("name"),
                it.optString("kind"),
                it.optString("text"),
                d.optStringOrNull("state"),
                d.optStringOrNull("id"),
                d.optJSONObject("counts")?.keys()?.asSequence()
                    ?.associateWith { k -> d.optJSONObject("counts").optInt(k) } ?: emptyMap(),
                d.optJSONArray("sites").objects().map { s -> s.optString("domain") },
            )
        }
        /**
         * When latest is missing, the position stays where it was. For example, since = 40 gives
         * latest 40, and since = null gives 0.
         */
        return Feed(events, root.optLong("latest", since ?: 0))
    }

    /**
     * Missing fields give empty strings, since 0 and paused false.
     */
    private fun person(p: JSONObject) =
        Person(
            p.optString("id"), p.optString("name"), p.optLong("since"),
            p.optString("kind"), p.optString("state"), p.optBoolean("paused"),
        )

    private fun post(path: String, body: JSONObject): JSONObject =
        ok(call("POST", path, body.toString()))

    /**
     * Both sign-in paths go through here and check the reply with needsSession off, so bad
     * credentials surface as a ServiceError.
     */
    private fun startSession(path: String, body: JSONObject): Me {
        val reply = call("POST", path, body.toString())
        ok(reply, needsSession = false)
        val cookie = reply.cookie
            ?: throw IOException("The service didn't start a session. Try again.")
        // The cookie is stored before the me() fallback, because that call needs it to be
        // authorised.
        store.cookie = cookie
        // The service answers with the account; only fetch it again if
        // it didn't, so signing up costs one round-trip, not two.
        val me = JSONObject(reply.body).optJSONObject("me")
            ?: return me()
        // emailVerified defaults to true when the service omits it.
        val signedIn = Me(me.optString("id"), me.optString("name"), me.optString("email"),
            me.optBoolean("emailVerified", true))
        store.remember(signedIn)
        return signedIn
    }

    /**
     * Also refreshes the remembered account on every call. An expired session throws SignedOut
     * through ok.
     */
    fun me(): Me {
        val me = ok(call("GET", "/api/v2/me", null))
        val signedIn = Me(me.optString("id"), me.optString("name"), me.optString("email"),
            me.optBoolean("emailVerified", true))
        store.remember(signedIn)
        return signedIn
    }

    /** Ask the service to send the confirmation email again. */
    fun resendConfirmation() {
        // Sends an empty JSON object as the body.
        post("/api/v2/verify/resend", JSONObject())
    }

    // --- Plumbing -------------------------------------------------

    private class Response(val code: Int, val body: String, val cookie: String?) {
        /**
         * Null when the body is not JSON or has no non-blank error field, so ok falls back to its
         * generic message.
         */
        val error: String? get() = runCatching {
            JSONObject(body).optString("error").ifBlank { null }
        }.getOrNull()
    }

    /**
     * Thrown by ok for non-2xx replies. It is created outside call, so call's network wrapper
     * never rewraps it.
     */
    open class ServiceError(message: String, val status: Int) : IOException(message)
    class SignedOut : ServiceError("Sign in again.", 401)

    /**
     * The 401 check has to come before the range check, or an expired session would surface as a
     * plain ServiceError. It fires only when a cookie was actually held.
     */
    private fun ok(reply: Response, needsSession: Boolean = true): JSONObject {
        // Only an expired session sends the user back to sign in. A 401
        // on a sign-in or a sign-up just means the credentials were wrong.
        if (reply.code == 401 && needsSession && store.cookie != null) {
            store.forget()
            throw SignedOut()
        }
        if (reply.code !in 200..299) {
            throw ServiceError(
                reply.error ?: "Something went wrong (${reply.code}). Try again.",
                reply.code,
            )
        }
        /**
         * A 2xx body that is not a JSON object still fails, with a fixed message.
         */
        return runCatching { JSONObject(reply.body) }
            .getOrElse { throw IOException("The service sent something unreadable.") }
    }

    private fun call(method: String, path: String, body: String?): Response =
        try {
            // VpnRuntime.serviceUrl is the base and path is appended verbatim, which is why ids
            // are validated before they reach a path.
            val connection = (URL(VpnRuntime.serviceUrl + path).openConnection()) as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                // The remembered cookie is replayed by hand on every request, including sign-in
                // and sign-up.
                store.cookie?.let { connection.setRequestProperty("Cookie", it) }
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    // The body is written before responseCode is read, which is what sends the
                    // request.
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                val code = connection.responseCode
                // errorStream can be null, for example with an empty error body, and then text
                // becomes an empty string.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.use { String(it.readBytes()) } ?: ""
                // Only the first Set-Cookie value matching COOKIE is kept, trimmed to that match.
                // Replies with no session cookie give null.
                val cookie = connection.headerFields["Set-Cookie"].orEmpty()
                    .firstNotNullOfOrNull { COOKIE.find(it)?.value }
                Response(code, text, cookie)
            } finally {
                // Runs whether reading succeeded or not, releasing the connection each time.
                connection.disconnect()
            }
        } catch (error: IOException) {
            // Network failures reach the user as one plain message.
            throw IOException("Couldn't reach Two Flags. Check your connection and try again.", error)
        }

    /**
     * Helpers shared by the client: input validators and null-tolerant readers for org.json
     * values.
     */
    private companion object {
        /** The name and value of the session, and nothing else: the
         *  rest of the cookie header is not kept. */
        val COOKIE = Regex("""bw_user=[0-9a-f]{64}""")
        /**
         * Checked against the whole string, so a token with anything around it fails.
         */
        val TOKEN = Regex("""[0-9a-f]{64}""")
        /**
         * Person ids are exactly 32 lowercase hex characters. Uppercase is rejected, not
         * normalised.
         */
        val PERSON = Regex("""[0-9a-f]{32}""")

        /** An id is about to be spliced into a path, so it has to look
         *  exactly like one the service hands out. */
        fun personId(value: String): String {
            if (!PERSON.matches(value)) throw IOException("That person couldn't be found.")
            return value
        }

        /** Normalises a typed code to "ABCD-EFGH"; case and separators
         *  don't matter. */
        fun inviteCode(value: String): String {
            // Every non-letter, non-digit character is dropped after uppercasing. For example,
            // "ab-cd ef gh" becomes "ABCDEFGH".
            val cleaned = value.uppercase().filter { it.isLetterOrDigit() }
            if (cleaned.length != 8) throw IOException("An invite code is 8 letters and digits, like ABCD-EFGH.")
            return "${cleaned.substring(0, 4)}-${cleaned.substring(4)}"
        }

        /**
         * Returns an empty list for a missing array and skips entries that are not objects.
         */
        fun JSONArray?.objects(): List<JSONObject> =
            if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

        /**
         * Returns an empty list for a missing array. Every entry is read as a string.
         */
        fun JSONArray?.strings(): List<String> =
            if (this == null) emptyList() else (0 until length()).map { optString(it) }

        /**
         * Returns null for a missing or JSON-null key, so the caller can tell it apart from a real
         * 0.
         */
        fun JSONObject.nullableLong(key: String): Long? =
            if (has(key) && !isNull(key)) optLong(key) else null

        /** org.json reports JSON null as the string "null"; this
         *  returns null instead. */
        fun JSONObject.optStringOrNull(key: String): String? =
            if (has(key) && !isNull(key)) optString(key) else null
    }
}
