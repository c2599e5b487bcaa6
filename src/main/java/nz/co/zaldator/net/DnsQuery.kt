package nz.co.zaldator.net

/**
 * Parsed question of a DNS query. Reused; mutated in place by
 * [DnsMessage.parseQuery].
 */
internal class DnsQuery {
    /**
     * Echoed into every response built from this query.
     */
    var transactionId = 0
        internal set
    /**
     * The raw 16-bit header flags word; [opcode] and [isRecursionDesired] are derived from it.
     */
    var flags = 0
        internal set

    /**
     * The query name, ASCII lower-case with labels joined by dots and no
     * trailing dot.
     */
    var name = ""
        internal set

    /** QTYPE of the question. */
    var type = 0
        internal set

    /** QCLASS of the question. */
    var recordClass = 0
        internal set

    /** Byte length of the question section (name + type + class). */
    var questionLength = 0
        internal set

    /** Opcode from the flags word (0 for a standard query). */
    val opcode: Int
        get() = (flags ushr 11) and 0xF

    /** RD bit: the query asks for recursion. */
    val isRecursionDesired: Boolean
        get() = flags and 0x0100 != 0

    /** True for A or AAAA questions. */
    val isAddressQuery: Boolean
        get() = type == DnsMessage.TYPE_A || type == DnsMessage.TYPE_AAAA
}
