package nz.co.zaldator.filter

/**
 * Allow rules shipped with the app, ahead of the user's own.
 *
 * They keep the SafeSearch hosts ([SafeSearchPolicy.TARGETS]) reachable: the
 * rewrite answers with their addresses, so a list that named one of them would
 * break SafeSearch instead of enforcing it.
 */
object BuiltinAllowRules {

    private val RULES: List<AllowRule> = SafeSearchPolicy.TARGETS.map { host ->
        AllowRule(
            pattern = host,
            includeSubdomains = false,
            source = AllowSource.BUILTIN,
            note = "SafeSearch host",
        )
    }

    /** The built-in rules, all with [AllowSource.BUILTIN]. */
    fun rules(): List<AllowRule> = RULES
}
