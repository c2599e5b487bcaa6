package nz.co.zaldator.filter

/**
 * SafeSearch enforcement for the major engines, done by pointing their hosts
 * at the SafeSearch host each engine provides.
 */
class SafeSearchPolicy(
    val enabled: Boolean = true,
    val youTubeStrict: Boolean = false,
    val youTubeRestricted: Boolean = true,
) {
    /** The host requests for [domain] should resolve to, or null to leave it alone. */
    fun targetFor(domain: String): String? {
        if (!enabled) return null
        EXACT[domain]?.let { return it }

        if (domain in YOUTUBE_HOSTS) {
            if (!youTubeRestricted) return null
            return if (youTubeStrict) YOUTUBE_STRICT else YOUTUBE_MODERATE
        }

        // Google search runs on regional domains; any google.* domain with one or
        // two labels after "google." is sent to Google's force-safesearch host.
        if (isGoogleSearchDomain(domain)) return GOOGLE

        return null
    }

    private fun isGoogleSearchDomain(domain: String): Boolean {
        val name = domain.removePrefix("")
        if (!name.startsWith("google.")) return false
        val suffix = name.removePrefix("google.")
        // Exactly one more label or two (tld or co.tld).
        return suffix.isNotEmpty() && suffix.count { it == '.' } <= 1
    }

    companion object {
        const val GOOGLE = "forcesafesearch.google.com"
        const val BING = "strict.bing.com"
        const val DUCKDUCKGO = "safe.duckduckgo.com"
        const val YANDEX = "familysearch.yandex.ru"
        const val YOUTUBE_STRICT = "restrict.youtube.com"
        const val YOUTUBE_MODERATE = "restrictmoderate.youtube.com"

        private val EXACT: Map<String, String> = mapOf(
            "" to BING,
            "" to BING,
            "duckduckgo.com" to DUCKDUCKGO,
            "www.duckduckgo.com" to DUCKDUCKGO,
            "yandex.com" to YANDEX,
            "" to YANDEX,
            "yandex.ru" to YANDEX,
            "" to YANDEX,
        )

        private val YOUTUBE_HOSTS = setOf(
            "youtube.com", "", "m.youtube.com", "music.youtube.com",
            "", "youtube.googleapis.com", "www.youtube-nocookie.com",
        )

        /** Every redirect target this policy can return. */
        val TARGETS = setOf(GOOGLE, BING, DUCKDUCKGO, YANDEX, YOUTUBE_MODERATE, YOUTUBE_STRICT)

        val DISABLED = SafeSearchPolicy(enabled = false)
    }
}
