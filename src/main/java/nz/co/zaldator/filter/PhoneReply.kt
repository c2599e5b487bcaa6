package nz.co.zaldator.filter

/**
 * Parses the phone's reply: the locked flag, the partner PIN records, whether sites are sent, and
 * the domains blocked for everyone. `blocked == null` (no `blocked` key) and `blocked = []` (an
 * empty list) read differently.
 */
data class PhoneReply(
    val locked: Boolean,
    val pins: List<PinGate.PartnerPin>,
    val sendSites: Boolean,
    val blockedForEveryone: Set<String>? = null,
    val partnerNames: List<String> = emptyList(),
) {
    companion object {
        private val LOCKED = Regex("""\"locked\"\s*:\s*(true|false)""")
        private val SEND_SITES = Regex("""\"sendSites\"\s*:\s*(true|false)""")
        private val PINS = Regex("""\"pins\"\s*:\s*\[""")
        private val BLOCKED = Regex("""\"blocked\"\s*:\s*\[([^\]]*)\]""")
        private val SITE = Regex("""\"([a-z0-9.-]{1,253})\"""")

        private val PIN =
            Regex(
                """\{\s*\"partner\"\s*:\s*\"((?:[^\"\\]|\\.)*)\"\s*,\s*\"salt\"\s*:\s*\"([0-9a-f]+)\"\s*,\s*""" +
                    """\"hash\"\s*:\s*\"([0-9a-f]+)\"\s*,\s*\"iterations\"\s*:\s*(\d{1,9})\s*\}""",
            )

        fun parse(body: String): PhoneReply? {
            // Required (the others are optional): without a locked flag the reply is rejected
            // with null.
            val locked = LOCKED.find(body)?.groupValues?.get(1)?.toBooleanStrict() ?: return null
            // The search starts at the array's opening bracket, so records placed before the
            // "pins" key are never read.
            val pinsStart = PINS.find(body)?.range?.last

            // each PIN record is paired with its unescaped partner name; a record that fails to
            // parse is skipped
            val parsed =
                if (pinsStart == null) {
                    emptyList()
                } else {
                    PIN.findAll(body, pinsStart).mapNotNull { m ->
                        runCatching {
                            // At most nine digits keeps iterations at or below 999,999,999, so
                            // toInt cannot overflow; runCatching drops a record whose construction
                            // throws.
                            PinGate.PartnerPin(m.groupValues[2], m.groupValues[3], m.groupValues[4].toInt()) to
                                m.groupValues[1].unescape()
                        }.getOrNull()
                    }.toList()
                }
            // Pins and names come from one list, so partnerNames[i] belongs to pins[i].
            val pins = parsed.map { it.first }

            // A missing sendSites key reads as false.
            val sendSites = SEND_SITES.find(body)?.groupValues?.get(1) == "true"
            // A missing key gives null, "[]" gives an empty set; entries with uppercase letters or
            // other characters outside the SITE pattern are dropped.
            val blocked =
                BLOCKED.find(body)?.groupValues?.get(1)?.let { content ->
                    SITE.findAll(content).map { it.groupValues[1] }.toSet()
                }
            val names = parsed.map { it.second }
            return PhoneReply(
                locked = locked,
                pins = pins,
                sendSites = sendSites,
                blockedForEveryone = blocked,
                partnerNames = names,
            )
        }

        /**
         * Resolves JSON escapes in a name — `\"`, `\\` and `\/` to their char, `\u00ef` to `ï`.
         * An unparseable escape becomes `?` rather than throw. The result is trimmed.
         */
        private fun String.unescape(): String {
            val out = StringBuilder(length)
            var i = 0
            while (i < length) {
                val c = this[i]
                // A lone trailing backslash is kept as it is.
                if (c != '\\' || i + 1 >= length) {
                    out.append(c)
                    i++
                    continue
                }
                when (val next = this[i + 1]) {
                    'u' -> {
                        // A short escape at the end parses whatever digits remain; i then passes
                        // length and the loop ends.
                        out.append(substring(i + 2, minOf(i + 6, length)).toIntOrNull(16)?.toChar() ?: '?')
                        i += 6
                    }
                    '"', '\\', '/' -> {
                        out.append(next)
                        i += 2
                    }
                    else -> {
                        out.append('?')
                        i += 2
                    }
                }
            }
            return out.toString().trim()
        }
    }
}
