// Stand-in for the Two Flags account service (the real one signs people in and commands other
// phones, so it can't be had here). A small HTTP/1.1 server on 127.0.0.1 (a plain ServerSocket, as
// the JDK's HttpServer rewrites "Set-Cookie" to "Set-cookie", which HttpURLConnection can't find)
// that keeps accounts, sessions, invites, partnerships, phones, site requests, allow lists, alerts,
// PINs and feed events in memory and answers every path AccountClient and vpn.Heartbeat call,
// from what the app sent. Run on its own: main(arrayOf("8080")); tests: AccountService(0).start().
package nz.co.zaldator.stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneOffset
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

fun main(args: Array<String>) {
    val service = AccountService(args.firstOrNull()?.toInt() ?: 8080).start()
    println("account service stand-in on ${service.url}")
    Thread.sleep(Long.MAX_VALUE)
}

class AccountService(port: Int = 0) {
    class Fail(val code: Int, message: String) : Exception(message)

    class Account(val id: String, var name: String, val email: String, val password: String) {
        var verified = false
        var confirmationsSent = 0
        var resetsSent = 0
        val okDays = sortedSetOf<Long>()
        val badDays = mutableSetOf<Long>()
        var best = 0
        val allow = mutableListOf<JSONObject>() // {domain, subtree, note, by}
    }
    class Link(val ward: String, val partner: String, val since: Long) {
        var removalAsked = false
        var reason = ""
        var alerts = JSONObject().put("requests", true).put("lookups", false).put("detail", "category")
        var pin: JSONObject? = null // {salt, hash, iterations}
    }
    class Invite(val code: String, val from: String, val expiresAt: Long) { var open = true }
    class Phone(val token: String, val owner: String, var name: String) {
        var report: JSONObject? = null
        var lastSeen: Long? = null
    }
    class Request(val id: String, val account: String, val domain: String, val subtree: Boolean,
                  val reason: String, val at: Long, val device: String?) {
        var status = "pending"
        var by: String? = null
    }
    class Event(val id: Long, val about: String, val kind: String, val text: String, val detail: JSONObject, val at: Long)

    val accounts = mutableListOf<Account>()
    val sessions = mutableMapOf<String, String>()
    val links = mutableListOf<Link>()
    val invites = mutableListOf<Invite>()
    val phones = mutableListOf<Phone>()
    val requests = mutableListOf<Request>()
    val events = mutableListOf<Event>()
    private val random = SecureRandom()
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val url: String get() = "http://127.0.0.1:${server.localPort}"

    /** One request read off a connection: method, path, query, headers (lower-case names), body. */
    class Exchange(val method: String, val path: String, val query: String, val headers: Map<String, String>, val body: String)

    fun start(): AccountService {
        Thread({
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                Thread({ socket.use(::handle) }, "account-stand-in").apply { isDaemon = true }.start()
            }
        }, "account-stand-in-accept").apply { isDaemon = true }.start()
        return this
    }

    fun stop() = server.close()

    private fun handle(socket: Socket) {
        val input = socket.getInputStream().buffered()
        fun line() = generateSequence { input.read().takeIf { it >= 0 } }.takeWhile { it != '\n'.code }
            .map { it.toChar() }.joinToString("").trimEnd('\r')
        val (method, target) = line().split(" ").let { it[0] to it.getOrElse(1) { "/" } }
        val headers = generateSequence(::line).takeWhile { it.isNotEmpty() }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val body = ByteArray(headers["content-length"]?.toInt() ?: 0).also { b ->
            var read = 0
            while (read < b.size) read += input.read(b, read, b.size - read).takeIf { it > 0 } ?: break
        }.decodeToString()
        val ex = Exchange(method, target.substringBefore('?'), target.substringAfter('?', ""), headers, body)
        val (code, cookie, reply) = synchronized(this) { serve(ex) }
        val bytes = reply.toByteArray()
        val head = "HTTP/1.1 $code ${if (code < 300) "OK" else "Error"}\r\nContent-Type: application/json\r\n" +
            (cookie?.let { "Set-Cookie: bw_user=$it; Path=/; HttpOnly\r\n" } ?: "") +
            "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
        socket.getOutputStream().apply { write(head.toByteArray() + bytes); flush() }
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun now() = System.currentTimeMillis()
    private fun today() = LocalDate.now(ZoneOffset.UTC).toEpochDay()
    private fun account(id: String) = accounts.firstOrNull { it.id == id } ?: throw Fail(404, "That person couldn't be found.")
    private fun partnersOf(ward: String) = links.filter { it.ward == ward }
    private fun event(about: String, kind: String, text: String, detail: JSONObject = JSONObject()) {
        events += Event(events.size + 1L, about, kind, text, detail, now())
    }

    private fun serve(ex: Exchange): Triple<Int, String?, String> {
        var code = 200
        var cookie: String? = null
        val reply: Any = try {
            val body = if (ex.body.isBlank()) JSONObject() else JSONObject(ex.body)
            val path = ex.path
            when {
                path == "/api/v2/devices/heartbeat" || path == "/api/v2/devices/requests" -> {
                    val auth = ex.headers["authorization"].orEmpty().removePrefix("Bearer ")
                    val phone = phones.firstOrNull { it.token == auth } ?: throw Fail(401, "Unknown phone.")
                    if (path == "/api/v2/devices/requests") askFor(phone, body) else heartbeat(phone, body)
                }
                path == "/api/v2/signup" || path == "/api/v2/signin" -> {
                    val me = if (path == "/api/v2/signup") signUp(body) else signIn(body)
                    cookie = hex(32).also { sessions[it] = me.id }
                    JSONObject().put("me", me(me))
                }
                path == "/api/v2/reset/request" -> {
                    accounts.firstOrNull { it.email.equals(body.optString("email"), true) }?.let { it.resetsSent++ }
                    JSONObject().put("message", "If that email has an account, we've sent a reset link.")
                }
                path.startsWith("/api/v2/invites/") && ex.method == "GET" -> {
                    val invite = openInvite(path.substringAfterLast('/'))
                    JSONObject().put("from", account(invite.from).name)
                }
                else -> {
                    val session = ex.headers["cookie"].orEmpty().substringAfter("bw_user=", "")
                    val me = sessions[session.take(64)]?.let(::account) ?: throw Fail(401, "Sign in again.")
                    signedIn(ex, body, me, session.take(64))
                }
            }
        } catch (fail: Fail) {
            code = fail.code
            JSONObject().put("error", fail.message)
        } catch (bad: org.json.JSONException) {
            code = 400
            JSONObject().put("error", "That request wasn't readable.")
        }
        return Triple(code, cookie, reply.toString())
    }

    private fun signUp(body: JSONObject): Account {
        val name = body.optString("name").trim()
        val email = body.optString("email").trim()
        val password = body.optString("password")
        if (name.isEmpty() || !email.contains('@')) throw Fail(400, "A name and an email address are needed.")
        if (password.length < 8) throw Fail(400, "Choose a password of 8 characters or more.")
        if (accounts.any { it.email.equals(email, true) }) throw Fail(409, "That email already has an account.")
        return Account(hex(16), name, email, password).also {
            accounts += it
            event(it.id, "joined", "$name joined Two Flags")
        }
    }

    private fun signIn(body: JSONObject): Account =
        accounts.firstOrNull {
            it.email.equals(body.optString("email").trim(), true) && it.password == body.optString("password")
        } ?: throw Fail(401, "That email and password don't match an account.")

    private fun me(a: Account) =
        JSONObject().put("id", a.id).put("name", a.name).put("email", a.email).put("emailVerified", a.verified)

    private fun streak(a: Account): JSONObject {
        var day = if (today() in a.okDays) today() else today() - 1
        var current = 0
        while (day in a.okDays && day !in a.badDays) { current++; day-- }
        a.best = maxOf(a.best, current)
        return JSONObject().put("current", current).put("best", a.best)
    }

    private fun history(a: Account) = JSONArray(events.filter { it.about == a.id }.takeLast(20).reversed()
        .map { JSONObject().put("at", it.at).put("text", it.text) })

    /** Over a person's phones: silent (none seen for a day), stopped, watching or ok. */
    private fun state(id: String): String {
        val seen = phones.filter { it.owner == id && (it.lastSeen ?: 0) > now() - 86_400_000 }
        val states = seen.map { it.report?.optString("state") }
        return when {
            seen.isEmpty() -> "silent"
            "stopped" in states -> "stopped"
            "watching" in states -> "watching"
            else -> "ok"
        }
    }

    private fun person(link: Link, viewer: String): JSONObject {
        val a = account(link.ward)
        val mutual = links.any { it.ward == viewer && it.partner == a.id }
        val paused = phones.any { it.owner == a.id && it.report?.optString("state") == "stopped" && it.report?.isNull("revokedAt") == true }
        return JSONObject().put("id", a.id).put("name", a.name).put("since", link.since)
            .put("kind", if (mutual) "mutual" else "ward").put("state", state(a.id)).put("paused", paused)
    }

    private fun looked(me: Account, id: String) =
        links.firstOrNull { it.partner == me.id && it.ward == id } ?: throw Fail(404, "That person couldn't be found.")

    private fun openInvite(code: String) =
        invites.firstOrNull { it.code == code && it.open && it.expiresAt > now() }
            ?: throw Fail(404, "That invite code isn't valid any more.")

    private fun signedIn(ex: Exchange, body: JSONObject, me: Account, session: String): JSONObject {
        val (method, path, query) = Triple(ex.method, ex.path, ex.query)
        val ok = JSONObject()
        when ("$method $path") {
            "POST /api/v2/signout" -> sessions.remove(session)
            "GET /api/v2/me" -> return me(me)
            "POST /api/v2/verify/resend" -> {
                if (me.verified) throw Fail(409, "Your email is already confirmed.")
                me.confirmationsSent++
            }
            "GET /api/v2/me/status" -> return JSONObject().put("streak", streak(me)).put("history", history(me))
                .put("requests", JSONArray(requests.filter { it.account == me.id }.reversed().map {
                    JSONObject().put("domain", it.domain).put("at", it.at).put("status", it.status).put("by", it.by ?: JSONObject.NULL)
                }))
            "GET /api/v2/partners" -> return JSONObject()
                .put("locked", partnersOf(me.id).any { it.pin != null })
                .put("partners", JSONArray(partnersOf(me.id).map {
                    JSONObject().put("id", it.partner).put("name", account(it.partner).name)
                        .put("since", it.since).put("removalAsked", it.removalAsked)
                }))
                .put("invites", JSONArray(invites.filter { it.from == me.id && it.open && it.expiresAt > now() }
                    .map { JSONObject().put("code", it.code).put("expiresAt", it.expiresAt) }))
            "POST /api/v2/partners/removal" -> {
                val link = partnersOf(me.id).firstOrNull { it.partner == body.optString("partner") }
                    ?: throw Fail(404, "That partner couldn't be found.")
                link.removalAsked = true
                link.reason = body.optString("reason")
                event(me.id, "removal", "You asked for ${account(link.partner).name} to be removed")
            }
            "POST /api/v2/invites" -> {
                val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
                val code = (0 until 8).map { letters[random.nextInt(letters.length)] }.joinToString("")
                val invite = Invite("${code.take(4)}-${code.drop(4)}", me.id, now() + 7 * 86_400_000L)
                invites += invite
                val host = ex.headers["host"] ?: "127.0.0.1"
                return JSONObject().put("code", invite.code).put("link", "http://$host/i/${invite.code}")
                    .put("expiresAt", invite.expiresAt)
            }
            "POST /api/v2/invites/cancel" -> {
                val invite = invites.firstOrNull { it.from == me.id && it.code == body.optString("code") && it.open }
                    ?: throw Fail(404, "That invite isn't open.")
                invite.open = false
            }
            "POST /api/v2/invites/accept" -> {
                val invite = openInvite(body.optString("code"))
                if (invite.from == me.id) throw Fail(400, "That's your own invite.")
                if (links.any { it.ward == invite.from && it.partner == me.id }) throw Fail(409, "You already look after them.")
                val link = Link(invite.from, me.id, now()).also { links += it }
                setPin(link, body.optString("pin"))
                invite.open = false
                event(invite.from, "partner", "${me.name} is now your partner")
                return JSONObject().put("person", person(link, me.id))
            }
            "POST /api/v2/devices/enrol" -> {
                val phone = Phone(hex(32), me.id, body.optString("name").ifBlank { "phone" })
                phones += phone
                event(me.id, "phone", "${phone.name} was connected")
                return JSONObject().put("token", phone.token)
            }
            "GET /api/v2/people" ->
                return JSONObject().put("people", JSONArray(links.filter { it.partner == me.id }.map { person(it, me.id) }))
            "POST /api/v2/people/requests/answer" -> {
                val link = looked(me, body.optString("person"))
                val request = requests.firstOrNull { it.id == body.optString("id") && it.account == link.ward && it.status == "pending" }
                    ?: throw Fail(404, "That request has already been answered.")
                request.status = if (body.optBoolean("allow")) "allowed" else "declined"
                request.by = me.name
                if (body.optBoolean("allow")) allowFor(account(link.ward), request.domain, body.optBoolean("subtree"), "asked for", me.name)
                event(link.ward, "answer", "${me.name} ${request.status} ${request.domain}")
            }
            "POST /api/v2/people/allow/add" -> {
                val link = looked(me, body.optString("person"))
                val domain = domain(body.optString("domain"))
                allowFor(account(link.ward), domain, body.optBoolean("subtree"), "added by a partner", me.name)
                event(link.ward, "allow", "${me.name} allowed $domain")
            }
            "POST /api/v2/people/allow/remove" -> {
                val ward = account(looked(me, body.optString("person")).ward)
                if (!ward.allow.removeAll { it.optString("domain") == body.optString("domain") }) throw Fail(404, "That site isn't allowed.")
                event(ward.id, "allow", "${me.name} removed ${body.optString("domain")}")
            }
            "POST /api/v2/people/alerts" -> looked(me, body.optString("person")).alerts = JSONObject()
                .put("requests", body.optBoolean("requests", true)).put("lookups", body.optBoolean("lookups"))
                .put("detail", if (body.optString("detail") == "site") "site" else "category")
            "POST /api/v2/people/pin" -> {
                setPin(looked(me, body.optString("person")), body.optString("pin"))
                event(body.optString("person"), "pin", "${me.name} changed the PIN for your phone")
            }
            "POST /api/v2/people/leave" -> {
                val link = looked(me, body.optString("person"))
                links.remove(link)
                event(link.ward, "partner", "${me.name} stopped being your partner")
                return JSONObject().put("theyStillHavePartners", partnersOf(link.ward).isNotEmpty())
            }
            "GET /api/v2/feed" -> {
                val since = Regex("since=(\\d+)").find(query)?.groupValues?.get(1)?.toLong() ?: 0
                val mine = links.filter { it.partner == me.id }.map { it.ward }.toSet() + me.id
                val list = events.filter { it.id > since && it.about in mine }
                return JSONObject().put("latest", events.lastOrNull()?.id ?: 0).put("events", JSONArray(list.map {
                    JSONObject().put("id", it.id).put("kind", it.kind).put("text", it.text).put("detail", it.detail)
                        .put("person", JSONObject().put("id", it.about).put("name", account(it.about).name))
                }))
            }
            else -> {
                if (method == "GET" && path.startsWith("/api/v2/people/")) return detail(me, looked(me, path.substringAfterLast('/')))
                throw Fail(404, "No such path: $path")
            }
        }
        return ok
    }

    private fun detail(me: Account, link: Link): JSONObject {
        val ward = account(link.ward)
        return JSONObject().put("person", person(link, me.id)).put("self", links.any { it.ward == me.id && it.partner == ward.id })
            .put("devices", JSONArray(phones.filter { it.owner == ward.id }.map { p ->
                val r = p.report ?: JSONObject()
                JSONObject().put("name", p.name).put("state", if (p.report == null) "silent" else r.optString("state"))
                    .put("lastSeen", p.lastSeen ?: JSONObject.NULL)
                    .put("uninstallProtection", r.opt("uninstallProtection") ?: JSONObject.NULL)
                    .put("entries", r.opt("entries") ?: JSONObject.NULL).put("localAllow", r.optJSONArray("localAllow") ?: JSONArray())
            }))
            .put("requests", JSONArray(requests.filter { it.account == ward.id && it.status == "pending" }.map {
                JSONObject().put("id", it.id).put("domain", it.domain).put("subtree", it.subtree).put("reason", it.reason)
                    .put("at", it.at).put("device", it.device ?: JSONObject.NULL)
            }))
            .put("allow", JSONArray(ward.allow))
            .put("streak", streak(ward))
            .put("otherPartners", JSONArray(partnersOf(ward.id).filter { it.partner != me.id }.map { account(it.partner).name }))
            .put("alerts", link.alerts)
            .put("history", history(ward))
    }

    private fun domain(raw: String): String {
        val d = raw.trim().lowercase().removePrefix("*.")
        if (!Regex("""[a-z0-9-]+(\.[a-z0-9-]+)+""").matches(d)) throw Fail(400, "That isn't a site name.")
        return d
    }

    private fun allowFor(a: Account, domain: String, subtree: Boolean, note: String, by: String?) {
        a.allow.removeAll { it.optString("domain") == domain }
        a.allow += JSONObject().put("domain", domain).put("subtree", subtree).put("note", note).put("by", by ?: JSONObject.NULL)
    }

    private fun allowed(a: Account, d: String) = a.allow.any {
        val p = it.optString("domain")
        d == p || (it.optBoolean("subtree") && d.endsWith(".$p"))
    }

    private fun setPin(link: Link, pin: String) {
        if (!Regex("\\d{4,12}").matches(pin)) throw Fail(400, "A PIN is 4 to 12 digits.")
        val salt = hex(16)
        val spec = PBEKeySpec(pin.toCharArray(), salt.toByteArray(), 120_000, 256)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            .joinToString("") { "%02x".format(it) }
        link.pin = JSONObject().put("salt", salt).put("hash", hash).put("iterations", 120_000)
    }

    /** A site request from a phone: already allowed, unlocked when no partner holds a PIN, else pending. */
    private fun askFor(phone: Phone, body: JSONObject): JSONObject {
        val a = account(phone.owner)
        val d = domain(body.optString("domain"))
        val result = when {
            allowed(a, d) -> "already-allowed"
            partnersOf(a.id).none { it.pin != null } -> "unlocked".also { allowFor(a, d, body.optBoolean("subtree"), "no PIN held", null) }
            else -> "pending".also {
                if (requests.none { it.account == a.id && it.domain == d && it.status == "pending" }) {
                    val r = Request(hex(16), a.id, d, body.optBoolean("subtree"), body.optString("reason"), now(), phone.name)
                    requests += r
                    event(a.id, "request", "${phone.name} asks for $d", JSONObject().put("id", r.id))
                }
            }
        }
        return JSONObject().put("result", result)
    }

    /** Keeps the phone's report, raises the events partners hear about, and answers with what they decided. */
    private fun heartbeat(phone: Phone, body: JSONObject): String {
        val a = account(phone.owner)
        val before = phone.report
        val state = body.getString("state")
        if (state !in setOf("ok", "watching", "stopped")) throw Fail(400, "Unknown state.")
        phone.name = body.optString("name").ifBlank { phone.name }
        phone.report = body
        phone.lastSeen = now()
        if (state == "ok") a.okDays += today() else if (state == "stopped") a.badDays += today()
        if (before?.optString("state") != state && (before != null || state != "ok")) {
            event(a.id, "protection", "${phone.name}: protection is $state", JSONObject().put("state", state))
        }
        if (before?.optBoolean("uninstallProtection") == true && !body.optBoolean("uninstallProtection")) {
            event(a.id, "admin-off", "${phone.name}: uninstall protection was turned off")
        }
        val lookups = body.optJSONObject("lookups") ?: JSONObject()
        val counts = lookups.optJSONObject("counts") ?: JSONObject()
        if (counts.length() > 0 && partnersOf(a.id).any { it.alerts.optBoolean("lookups") }) {
            event(a.id, "lookups", "${phone.name} had blocked lookups",
                JSONObject().put("counts", counts).put("sites", lookups.optJSONArray("sites") ?: JSONArray()))
        }
        val withPin = partnersOf(a.id).filter { it.pin != null }
        val pins = withPin.joinToString(",") { l ->
            val p = l.pin!!
            "{\"partner\":${JSONObject.quote(account(l.partner).name)},\"salt\":\"${p.getString("salt")}\"," +
                "\"hash\":\"${p.getString("hash")}\",\"iterations\":${p.getInt("iterations")}}"
        }
        val sendSites = partnersOf(a.id).any { it.alerts.optBoolean("lookups") && it.alerts.optString("detail") == "site" }
        val blocked = requests.filter { it.account == a.id && it.status == "declined" }.map { it.domain }.distinct()
        val allow = a.allow.joinToString(",") { "{\"domain\":${JSONObject.quote(it.optString("domain"))},\"subtree\":${it.optBoolean("subtree")}}" }
        val pending = requests.filter { it.account == a.id && it.status == "pending" }.map { it.domain }
        return ("{\"locked\":${withPin.isNotEmpty()},\"sendSites\":$sendSites,\"pins\":[$pins]," +
            "\"blocked\":${JSONArray(blocked)},\"allow\":[$allow],\"pending\":${JSONArray(pending)}}")
    }
}
