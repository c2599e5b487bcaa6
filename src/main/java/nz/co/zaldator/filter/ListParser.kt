package nz.co.zaldator.filter

/**
 * Parses blocklist text into [BlockCategoryBuilder]s, one domain per accepted line.
 *
 * Accepted line formats, after `#`/`!` whole-line comments:
 *  - `0.0.0.0 host` / `127.0.0.1 host` / `:: host` / `::1 host` — hosts files,
 *    with trailing inline comments stripped;
 *  - ABP-style `||domain^`;
 *  - bare `domain` per line;
 *  - `*.domain` — the explicit wildcard form, normalized to `domain`.
 */
object ListParser {
    /** Reserved hosts-file aliases, never blockable. */
    private val RESERVED_NAMES = setOf(
        "localhost", "localhost.localdomain", "local", "broadcasthost",
        "ip6-localhost", "ip6-loopback", "ip6-localnet", "ip6-mcastprefix",
        "ip6-allnodes", "ip6-allrouters", "ip6-allhosts",
    )

    /** Hosts-file IP field spellings we strip (loopback/zero/broadcast/v6). */
    private val HOSTS_PREFIXES = setOf("0.0.0.0", "127.0.0.1", "255.255.255.255", "::", "::1", "fe80::1%lo0")

    /**
     * Domain for one raw [line], or null if the line carries no entry (blank,
     * comment-only, a hosts line with an unknown IP field, or a reserved name).
     * The domain's shape is not validated here.
     */
    fun parseLine(line: String): String? {
        val trimmed = line.trim()
        if (trimmed.isEmpty()) return null
        // Whole-line comments.
        if (trimmed[0] == '#' || trimmed[0] == '!') return null

        // ABP-style anchored block: ||example.com^$third-party
        if (trimmed.startsWith("||")) {
            // "||ads.example.com^$third-party" yields "ads.example.com": cut at '^', then at '$'.
            return trimmed.substring(2).substringBefore('^').substringBefore('$').trim()
                .takeIf { it.isNotEmpty() && it !in RESERVED_NAMES }
        }

        // Inline trailing comments are skips, not rejects.
        val uncommented = trimmed.substringBefore('#').substringBefore('!').trim()
        if (uncommented.isEmpty()) return null

        // Hosts-file form: <ip> <domain>. Only the known IP field spellings are accepted.
        val firstSpace = uncommented.indexOfFirst { it == ' ' || it == '\t' }
        // Any space or tab after the first character means the hosts form; otherwise the whole
        // line is a bare domain.
        val candidate = if (firstSpace > 0) {
            val ip = uncommented.substring(0, firstSpace)
            val rest = uncommented.substring(firstSpace + 1).trim()
            if (ip !in HOSTS_PREFIXES) return null // other binds: skip
            rest.substringBefore(' ').substringBefore('\t').trim()
        } else {
            uncommented
        }
        if (candidate.isEmpty()) return null

        // Explicit wildcard reduces to its domain.
        val domain = if (candidate.startsWith("*.")) candidate.substring(2) else candidate
        // Reserved names are checked after the wildcard is removed, so "*.localhost" is dropped
        // too.
        return domain.takeIf { it !in RESERVED_NAMES }
    }

    /** What one list parse produced. */
    data class ParseStats(
        /** Lines examined (including comments and blanks). */
        val totalLines: Int,
        /** Lines with no entry: comments, blanks, unknown hosts binds, reserved names. */
        val skipped: Int,
        /** Entry-shaped lines the builder rejected. */
        val malformed: Int,
        /** Lines the builder accepted. */
        val accepted: Int,
    )

    /**
     * Feeds every parseable line of [lines] into [builder] and reports what
     * happened.
     */
    fun parseInto(lines: Sequence<String>, builder: BlockCategoryBuilder): ParseStats {
        var total = 0
        var skipped = 0
        var malformed = 0
        var accepted = 0
        /**
         * Each line is counted in exactly one of skipped, malformed and accepted, so the three
         * always sum to the total.
         */
        for (line in lines) {
            total++
            val entry = parseLine(line)
            if (entry == null) {
                skipped++
            } else if (builder.add(entry)) {
                accepted++
            } else {
                malformed++
            }
        }
        return ParseStats(total, skipped, malformed, accepted)
    }

    /** Iterable convenience over [parseInto]. */
    fun parseInto(lines: Iterable<String>, builder: BlockCategoryBuilder): ParseStats =
        parseInto(lines.asSequence(), builder)
}
