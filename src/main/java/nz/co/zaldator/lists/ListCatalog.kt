package nz.co.zaldator.lists

/**
 * The filter lists that can be fetched, all taken from the wildcard set of
 * the hagezi dns-blocklists.
 */
object ListCatalog {

    /**
     * The trailing slash is required, since each url appends a bare file name.
     */
    private const val HAGEZI =
        "https://raw.githubusercontent.com/hagezi/dns-blocklists/main/wildcard/"

    val NSFW = ListSource(
        id = "nsfw",
        title = "Adult content",
        url = HAGEZI + "nsfw-onlydomains.txt",
        note = "~116k adult and shock domains",
    )

    val ADS_LIGHT = ListSource(
        id = "ads",
        title = "Ads and trackers (light)",
        url = HAGEZI + "light-onlydomains.txt",
        note = "~44k, the relaxed tier \u2014 breaks little",
    )

    val ADS_PRO = ListSource(
        id = "ads-pro",
        title = "Ads and trackers (pro)",
        url = HAGEZI + "pro-onlydomains.txt",
        note = "~259k, aggressive \u2014 expect to whitelist",
    )

    val BYPASS = ListSource(
        id = "bypass",
        title = "DoH, VPN and proxy bypass",
        url = HAGEZI + "doh-vpn-proxy-bypass-onlydomains.txt",
        note = "~17k encrypted-DNS and proxy endpoints",
    )

    val GAMBLING = ListSource(
        id = "gambling",
        title = "Gambling",
        url = HAGEZI + "gambling-onlydomains.txt",
        note = "Optional",
    )

    /** The lists selected by default. */
    val DEFAULT = listOf(NSFW, BYPASS)

    /** Every list on offer. */
    val ALL = listOf(NSFW, ADS_LIGHT, ADS_PRO, BYPASS, GAMBLING)

    /**
     * The list in ALL with this id. An unknown id gives null.
     */
    fun byId(id: String): ListSource? = ALL.firstOrNull { it.id == id }
}
