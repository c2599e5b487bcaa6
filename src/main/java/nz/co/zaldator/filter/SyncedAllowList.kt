package nz.co.zaldator.filter

/**
 * The allow-list synced down from the parent. Only allow rules are accepted,
 * together with the domains still waiting for a decision.
 */
data class SyncedAllowList(
    val rules: List<AllowRule>,
    val pending: List<String>,
) {
    companion object {
        /**
         * The capture stops at the first closing bracket, so the array contents must not contain
         * one.
         */
        private val ALLOW = Regex("\"allow\"\\s*:\\s*\\[([^\\]]*)\\]")
        /**
         * Keys must come in this order with no others inside; entries of any other shape are
         * skipped without error.
         */
        private val ENTRY = Regex(
            """\{\s*"domain"\s*:\s*"([^"\\]*)"\s*,\s*"subtree"\s*:\s*(true|false)\s*\}"""
        )
        private val PENDING = Regex("\"pending\"\\s*:\\s*\\[([^\\]]*)\\]")
        private val STRING = Regex("\"([^\"\\\\]*)\"")

        /** Null when the body has no allow array. */
        fun parse(body: String): SyncedAllowList? {
            // A body without an allow array gives null, while an empty array gives an empty rule
            // list.
            val allow = ALLOW.find(body) ?: return null
            // Entries that Domain.normalize rejects are dropped. For a repeated pattern,
            // distinctBy keeps the first.
            val rules = ENTRY.findAll(allow.groupValues[1]).mapNotNull { match ->
                val domain = Domain.normalize(match.groupValues[1]) ?: return@mapNotNull null
                AllowRule(
                    pattern = domain,
                    includeSubdomains = match.groupValues[2] == "true",
                    source = AllowSource.SYNCED,
                    "approved for you",
                )
            }.distinctBy { it.pattern }.toList()

            // Pending is optional and defaults to empty. Its names are kept as sent, without
            // normalizing, and strings containing escapes are skipped.
            val pending = PENDING.find(body)
                ?.groupValues?.get(1)
                ?.let { inner -> STRING.findAll(inner).map { it.groupValues[1] }.toList() }
                ?: emptyList()

            return SyncedAllowList(rules, pending)
        }
    }
}
