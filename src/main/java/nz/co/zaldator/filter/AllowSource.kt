package nz.co.zaldator.filter

/**
 * Where an [AllowRule] came from. Stored by name (see [AllowRuleCodec]), so the
 * names must not change.
 */
enum class AllowSource {
    /** Typed in by hand on this phone. */
    MANUAL,

    /** Allowed from a row of the block log or the block notification. */
    FROM_BLOCK_LOG,

    /** Approved by a partner and synced down from the service. */
    SYNCED,

    /** Shipped with the app ([BuiltinAllowRules]); never stored. */
    BUILTIN,
}
