package nz.co.zaldator.filter

import java.time.Instant

/**
 * Codec for allow rules, one per line, fields separated by tab.
 *
 * field 0: pattern
 * field 1: includeSubdomains (true/false)
 * field 2: source (AllowSource name)
 * field 3: createdAt, epoch millis
 * field 4: expiresAt, epoch millis, or -1 for no expiry
 * field 5: note, escaped (optional)
 */
object AllowRuleCodec {

    fun encode(rules: List<AllowRule>): String = buildString {
        rules.forEach { rule ->
            append(rule.pattern).append(SEPARATOR)
            append(rule.includeSubdomains).append(SEPARATOR)
            append(rule.source.name).append(SEPARATOR)
            append(rule.createdAt.toEpochMilli()).append(SEPARATOR)
            // -1 marks no expiry; decode treats any negative value the same way.
            append(rule.expiresAt?.toEpochMilli() ?: NO_INSTANT).append(SEPARATOR)
            // Escaping stops tabs, newlines and carriage returns in the note from splitting fields
            // or lines. The note stays last, so it may be absent on decode.
            append(escape(rule.note))
            append('\n')
        }
    }

    fun decode(text: String?): List<AllowRule> {
        if (text.isNullOrBlank()) return emptyList()
        val rules = mutableListOf<AllowRule>()
        for (line in text.lineSequence()) {
            if (line.isBlank()) continue
            decodeLine(line)?.let(rules::add)
        }
        return rules
    }

    private fun decodeLine(line: String): AllowRule? {
        val fields = line.split(SEPARATOR)
        // A line with fewer than five fields is dropped; the note field is optional.
        if (fields.size < 5) return null
        // A pattern Domain.normalize rejects drops the line.
        val pattern = Domain.normalize(fields[0]) ?: return null
        // An unknown source name falls back to MANUAL instead of dropping the rule.
        val source = runCatching { AllowSource.valueOf(fields[2]) }.getOrDefault(AllowSource.MANUAL)
        if (source == AllowSource.BUILTIN) return null // built-in rules are never decoded
        val expires = fields[4].toLongOrNull()?.takeIf { it >= 0 }
        // An unreadable boolean reads as false and an unreadable createdAt as epoch. An empty note
        // becomes null.
        return AllowRule(
            pattern = pattern,
            includeSubdomains = fields[1].toBooleanStrictOrNull() ?: false,
            source = source,
            note = fields.getOrNull(5)?.let { unescape(it) }?.takeIf { it.isNotEmpty() },
            createdAt = Instant.ofEpochMilli(fields[3].toLongOrNull() ?: 0),
            expiresAt = expires?.let(Instant::ofEpochMilli),
        )
    }

    private fun escape(note: String?): String =
        (note ?: "").replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t").replace("\r", "\\r")

    private fun unescape(note: String): String {
        // Without a backslash there is nothing to unescape.
        if (!note.contains('\\')) return note
        val out = StringBuilder(note.length)
        var i = 0
        while (i < note.length) {
            val char = note[i]
            // A lone trailing backslash is kept as is.
            if (char != '\\' || i + 1 >= note.length) {
                out.append(char)
                i++
                continue
            }
            // For example, backslash then 't' decodes to a tab.
            when (note[i + 1]) {
                '\\' -> out.append('\\')
                'n' -> out.append('\n')
                'r' -> out.append('\r')
                't' -> out.append('\t')
                else -> {
                    // Unknown escape: keep the backslash, read the next character as is.
                    out.append(char)
                    // For example, backslash then 'x' stays as backslash then 'x'.
                    i++
                    continue
                }
            }
            i += 2
        }
        return out.toString()
    }

    private const val SEPARATOR = '\t'
    private const val NO_INSTANT = -1L
}
