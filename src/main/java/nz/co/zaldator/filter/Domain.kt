package nz.co.zaldator.filter

import java.net.IDN

/**
 * One definition of "a domain name" for the whole filter pipeline.
 *
 * Validation walks the string once and uses no regex, IDN conversion runs only
 * for names that contain non-ASCII, and subdomain walking works on indices via
 * [forEachSuffix].
 */
object Domain {

    const val MAX_LENGTH = 253
    const val MAX_LABEL_LENGTH = 63

    /**
     * Returns the canonical form of [raw] (punycode, lowercase, no trailing dot),
     * or null when it is not a usable hostname. Names go through java.net.IDN
     * only when they actually contain non-ASCII.
     */
    fun normalize(raw: String): String? {
        var domain = raw.trim()
        if (domain.isEmpty()) return null
        // Strips every trailing dot, so "example.com.." becomes "example.com". A name made only of
        // dots ends up empty and is rejected below.
        while (domain.isNotEmpty() && domain.last() == '.') {
            domain = domain.substring(0, domain.length - 1)
        }
        if (domain.isEmpty()) return null
        // IDN.toASCII throws IllegalArgumentException on names it cannot convert. That becomes
        // null rather than escaping to the caller.
        if (domain.any { it.code > 127 }) {
            domain = try {
                IDN.toASCII(domain, IDN.ALLOW_UNASSIGNED)
            } catch (_: IllegalArgumentException) {
                return null
            }
        }
        // Lowercasing comes after IDN because pure-ASCII input skips conversion and may still be
        // upper case, which isValid rejects.
        domain = domain.lowercase()
        return if (isValid(domain)) domain else null
    }

    /**
     * Best-effort extraction of a domain from free-form user input: a pasted URL
     * rather than a hostname, optionally with scheme, path, credentials or port.
     * Only the host part is kept; this is not a spec-complete URL parser.
     *
     *   "https://Auth.Example.COM:443/signin?x=1" -> "auth.example.com"
     *   "*.example.com"                            -> "example.com"
     */
    fun fromUserInput(raw: String): String? {
        var s = raw.trim()
        if (s.isEmpty()) return null
        s.indexOf("://").let { if (it >= 0) s = s.substring(it + 3) }
        s = s.substringBefore('/').substringBefore('?').substringBefore('#')
        // This runs after the path is cut, so an '@' inside a path or query never decides the
        // host.
        s.lastIndexOf('@').let { if (it >= 0) s = s.substring(it + 1) }
        s.lastIndexOf(':').let { i ->
            if (i >= 0 && s.indexOf(':') == i && s.drop(i + 1).all(Char::isDigit)) {
                s = s.substring(0, i)
            }
        }
        if (s.startsWith("*.")) s = s.substring(2)
        return normalize(s)
    }

    /** True for an already-normalized ASCII hostname. */
    fun isValid(domain: String): Boolean {
        if (domain.isEmpty() || domain.length > MAX_LENGTH) return false
        if (domain[0] == '.' || domain.last() == '.') return false
        var labelStart = 0
        var i = 0
        // The loop runs one past the end, so the final label is checked just like the ones closed
        // by a dot.
        while (i <= domain.length) {
            if (i == domain.length || domain[i] == '.') {
                val length = i - labelStart
                if (length == 0 || length > MAX_LABEL_LENGTH) return false
                if (domain[labelStart] == '-' || domain[i - 1] == '-') return false
                labelStart = i + 1
            } else {
                val c = domain[i]
                // Upper case and non-ASCII fail here, so input must already be lowercase punycode.
                // Underscore is accepted.
                val ok = c in 'a'..'z' || c in '0'..'9' || c == '-' || c == '_'
                if (!ok) return false
            }
            i++
        }
        return true
    }

    /**
     * Calls [action] with the start index, inside [domain], of every suffix
     * formed by dropping leading labels: the full name first ("a.b.com" at 0),
     * then each parent ("b.com" at 2, "com" at 6). Stops as soon as [action]
     * returns false.
     */
    inline fun forEachSuffix(domain: String, action: (start: Int) -> Boolean) {
        var start = 0
        while (true) {
            if (!action(start)) return
            // A name with no dot yields only start 0.
            val dot = domain.indexOf('.', start)
            if (dot < 0) return
            start = dot + 1
        }
    }

    /**
     * Dots plus one: "a.b.com" gives 3, and "" gives 0.
     */
    fun labelCount(domain: String): Int {
        if (domain.isEmpty()) return 0
        var count = 1
        for (c in domain) {
            if (c == '.') count++
        }
        return count
    }
}
