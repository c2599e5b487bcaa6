package nz.co.zaldator.filter

/**
 * Turns feed events into notices: per person, one alert, one lookups summary,
 * one news line, and one notice per site request.
 */
object FeedDigest {

    enum class Kind { ALERT, REQUEST, LOOKUPS, NEWS }

    /** One feed entry. */
    data class Event(
        val id: Long,
        val personId: String,
        val personName: String,
        val kind: String,
        val text: String,
        val state: String? = null,
        val requestId: String? = null,
        val counts: Map<String, Int> = emptyMap(),
        val sites: List<String> = emptyList(),
    )

    data class Notice(
        val key: String,
        val kind: Kind,
        val title: String,
        val text: String,
        val lastEventId: Long,
    )

    /** Kinds that get their own notices and are left out of the news line. */
    private val GROUPED = setOf("protection", "admin-off", "request", "lookups")

    private const val MAX_SITES = 5

    /**
     * Events are grouped by person first, so no notice mixes two people's
     * events.
     */
    fun digest(events: List<Event>, myId: String?): List<Notice> {
        val out = mutableListOf<Notice>()
        // Sorted by id (stably), so within a person last() is the newest event.
        for ((personId, group) in events.sortedBy { it.id }.groupBy { it.personId }) {
            val name = group.last().personName
            val userAlert = group.filter {
                it.kind == "protection" || it.kind == "admin-off"
            }
            // A null state also counts as not "ok". When the notice fires, it lists every
            // protection and admin-off event, including the ok ones.
            if (userAlert.any { it.kind == "admin-off" || it.state != "ok" }) {
                out += Notice("alert:$personId", Kind.ALERT, "Check on $name",
                    lines(userAlert), userAlert.last().id)
            }
            for (req in group.filter { it.kind == "request" }) {
                // Falls back to the event id when there is no requestId.
                out += Notice("request:${req.requestId ?: req.id}", Kind.REQUEST,
                    "$name asks for a site", req.text, req.id)
            }
            val roll = group.filter { it.kind == "lookups" }
            // lookupLine returns null for an empty list, so roll.last() runs only when roll has
            // events.
            lookupLine(roll)?.let {
                out += Notice("lookups:$personId", Kind.LOOKUPS,
                    "$name: blocked lookups", it, roll.last().id)
            }
            val news = group.filter { it.kind !in GROUPED }
            if (news.isNotEmpty()) {
                // myId may be null, which matches no person and so always gives the person's name.
                val title = if (personId == myId) "Bulwark" else name
                out += Notice("news:$personId", Kind.NEWS, title, lines(news), news.last().id)
            }
        }
        return out
    }

    private fun lines(events: List<Event>) = events.joinToString("\n") { it.text }

    /**
     * Sums positive counts per category across [events] and lists up to
     * MAX_SITES distinct sites; null when there is nothing to count.
     */
    private fun lookupLine(events: List<Event>): String? {
        val counts = mutableMapOf<String, Int>()
        val sites = linkedSetOf<String>()
        for (e in events) {
            // Zero and negative counts are skipped. Events that carry only sites therefore produce
            // no line. Categories keep first-seen order.
            for ((cat, n) in e.counts) if (n > 0) counts[cat] = (counts[cat] ?: 0) + n
            sites += e.sites
        }
        if (counts.isEmpty()) return null
        val tally = counts.entries.joinToString("; ") { (cat, n) ->
            val label = when (cat) {
                "nsfw" -> "adult content"
                "bypass" -> "ways around the filter"
                else -> cat
            }
            "$n blocked lookup${if (n == 1) "" else "s"}: $label"
        }
        // With 7 distinct sites, the first 5 are shown followed by ", …". Example: {"nsfw": 3} and
        // ["a.com"] give "3 blocked lookups: adult content (a.com)."
        val shown = sites.take(MAX_SITES)
        val siteList = shown.takeIf { it.isNotEmpty() }
            ?.let { " (${it.joinToString(", ")}${if (sites.size > shown.size) ", …" else ""})" }
            ?: ""
        return "$tally$siteList."
    }
}
