package nz.co.zaldator.net

/**
 * Parses DNS *queries* and builds DNS responses, at the byte level.
 *
 * Only ever parses queries that are an ordinary, single-question lookup:
 * anything else (a response, a non-QUERY opcode, zero or multiple questions,
 * compression inside the question name) makes [parseQuery] return false.
 *
 * All building methods write into caller-supplied buffers.
 */
internal object DnsMessage {

    /**
     * Fixed DNS header size: ID, flags, and four 16-bit counts; the question always starts at this
     * offset.
     */
    const val HEADER_LENGTH = 12

    const val TYPE_A = 1
    const val TYPE_AAAA = 28

    /** HTTPS resource record type (RFC 9460). */
    const val TYPE_HTTPS = 65

    const val CLASS_IN = 1

    const val RCODE_NOERROR = 0
    const val RCODE_SERVFAIL = 2
    const val RCODE_NXDOMAIN = 3

    /** Longest domain name (RFC 1035). */
    private const val MAX_NAME_LENGTH = 255

    /** Longest single label. Anything larger has the 0xC0 pointer bits set. */
    private const val MAX_LABEL_LENGTH = 63

    /** The single question starts immediately after the fixed header. */
    private const val QUESTION_OFFSET = HEADER_LENGTH

    private const val MAX_POINTER_HOPS = 8

    /** TTL of blocked answers: 0, so resolvers do not cache them. */
    const val BLOCKED_TTL_SECONDS = 0

    /**
     * Parses the question of a DNS query into [into].
     *
     * @return true if the message is a standard query with exactly one ordinary
     *         question (QDCOUNT == 1, QR == 0, Opcode == QUERY, label-encoded
     *         name with no compression). Anything else returns false.
     */
    fun parseQuery(buffer: ByteArray, offset: Int, length: Int, into: DnsQuery): Boolean {
        if (length < HEADER_LENGTH) return false

        // The flags word is bytes 2-3 of the header, big-endian.
        val flags = IpPacket.readUShort(buffer, offset + 2)
        // QR must be 0 (query, not response) and Opcode must be 0 (QUERY).
        if (flags and 0x8000 != 0) return false
        // Opcode is bits 11-14 of the flags word.
        if ((flags ushr 11) and 0xF != 0) return false

        // Exactly one question.
        if (IpPacket.readUShort(buffer, offset + 4) != 1) return false

        val end = offset + length
        val name = StringBuilder(64)
        var nameOctetsUsed = 0
        var i = offset + QUESTION_OFFSET

        while (true) {
            // Every label length byte must lie inside the message; running off the end before the
            // zero terminator is malformed.
            if (i >= end) return false
            val labelLength = buffer[i].toInt() and 0xFF
            i++
            when {
                labelLength == 0 -> break
                // 0xC0 bits set: compression pointer, or reserved 0x40/0x80
                // label type. Compressed *questions* are legal but unheard of;
                // treat as malformed.
                labelLength and 0xC0 != 0 -> return false

                labelLength > MAX_LABEL_LENGTH -> return false
            }
            if (i + labelLength > end) return false
            nameOctetsUsed += labelLength + 1
            if (nameOctetsUsed > MAX_NAME_LENGTH) return false
            // Labels are joined by dots with no trailing dot, so the root name yields "".
            if (name.isNotEmpty()) name.append('.')
            for (j in 0 until labelLength) {
                // ASCII lower-case.
                name.append(lowercaseAscii(buffer[i + j].toInt() and 0xFF))
            }
            i += labelLength
        }
        // QTYPE and QCLASS follow the terminator, 2 bytes each.
        if (i + 4 > end) return false // QTYPE + QCLASS

        // [into] is only written once the whole question has been validated, so on any false
        // return it keeps its previous contents.
        into.transactionId = IpPacket.readUShort(buffer, offset)
        into.flags = flags
        into.name = name.toString()
        into.type = IpPacket.readUShort(buffer, i)
        into.recordClass = IpPacket.readUShort(buffer, i + 2)
        into.questionLength = i + 4 - (offset + QUESTION_OFFSET)
        return true
    }

    private fun lowercaseAscii(c: Int): Char = if (c in 'A'.code..'Z'.code) (c + 0x20).toChar() else c.toChar()

    /**
     * Builds the blocked response (rcode NOERROR) into [out] at [outOffset],
     * using the compression pointer 0xC00C to the single question. The answer
     * is 0.0.0.0 for A, :: for AAAA, and NODATA for every other type.
     *
     * @return the number of bytes written, or -1 if [out] is too small.
     */
    fun buildBlockedResponse(
        request: ByteArray,
        requestOffset: Int,
        query: DnsQuery,
        out: ByteArray,
        outOffset: Int = 0,
        ttlSeconds: Int = BLOCKED_TTL_SECONDS,
    ): Int {
        return buildAddressResponse(request, requestOffset, query, null, out, outOffset, ttlSeconds)
    }

    /**
     * Builds an answer carrying [address] for the original [query].
     *
     * For A queries, [address] must be four bytes. For AAAA queries, it must be
     * sixteen bytes. Any other query type returns NOERROR/NODATA. If [address]
     * is null or of the wrong size, A and AAAA answers carry an all-zero address.
     *
     * @return the number of bytes written, or -1 if [out] is too small.
     */
    fun buildAddressResponse(
        request: ByteArray,
        requestOffset: Int,
        query: DnsQuery,
        address: ByteArray?,
        out: ByteArray,
        outOffset: Int = 0,
        ttlSeconds: Int = BLOCKED_TTL_SECONDS,
    ): Int {
        // Measured from the message start, so the header is included. [request] at [requestOffset]
        // must be the same message [query] was parsed from.
        val questionEnd = HEADER_LENGTH + query.questionLength
        val addressLength = when (query.type) {
            TYPE_A -> 4
            TYPE_AAAA -> 16
            else -> 0
        }
        // A null or wrong-size address falls through to the zero fill below.
        val validAddress = if (address != null && address.size == addressLength) address else null
        // Each answer is 12 fixed bytes plus RDATA. An A answer to a 21-byte question totals 12 +
        // 21 + 12 + 4 = 49.
        val answerLength = if (addressLength > 0) ANSWER_FIXED_LENGTH + addressLength else 0
        val total = questionEnd + answerLength
        // The size check happens before any write, so [out] is untouched when -1 is returned.
        if (out.size - outOffset < total) return -1

        // Copies the header and question, then overwrites the header fields. The copied question
        // name is what the answer's pointer refers to.
        System.arraycopy(request, requestOffset, out, outOffset, questionEnd)
        IpPacket.writeUShort(out, outOffset, query.transactionId)
        IpPacket.writeUShort(out, outOffset + 2, responseFlags(query, RCODE_NOERROR))
        IpPacket.writeUShort(out, outOffset + 4, 1) // QDCOUNT
        // For non-address types, no answer plus NOERROR is the NODATA form.
        IpPacket.writeUShort(out, outOffset + 6, if (addressLength > 0) 1 else 0) // ANCOUNT
        IpPacket.writeUShort(out, outOffset + 8, 0) // NSCOUNT
        IpPacket.writeUShort(out, outOffset + 10, 0) // ARCOUNT

        if (addressLength > 0) {
            val a = outOffset + questionEnd
            // The pointer is relative to the start of the DNS message, and the question name sits
            // at offset 12 of this response.
            IpPacket.writeUShort(out, a, COMPRESSION_POINTER_TO_QUESTION)
            IpPacket.writeUShort(out, a + 2, query.type)
            IpPacket.writeUShort(out, a + 4, CLASS_IN)
            // TTL is a 32-bit big-endian field.
            writeUInt(out, a + 6, ttlSeconds)
            IpPacket.writeUShort(out, a + 10, addressLength)
            if (validAddress != null) {
                System.arraycopy(validAddress, 0, out, a + ANSWER_FIXED_LENGTH, addressLength)
            } else {
                out.fill(0, a + ANSWER_FIXED_LENGTH, a + ANSWER_FIXED_LENGTH + addressLength)
            }
        }
        return total
    }

    /**
     * Builds a minimal recursive query for [name]/[type] into [out] at [outOffset].
     * Returns the number of bytes written, or -1 if a label is empty or exceeds
     * 63 octets, or [out] is too small.
     */
    fun buildQuery(
        name: String,
        type: Int,
        transactionId: Int,
        out: ByteArray,
        outOffset: Int = 0,
    ): Int {
        // Labels are written first, at outOffset + 12. The header is filled in after all bounds
        // checks pass.
        var p = outOffset + QUESTION_OFFSET

        // Encode labels.
        if (name.isNotEmpty()) {
            // An empty name encodes the root: only the zero byte, giving 12 + 1 + 4 = 17 bytes.
            for (label in name.split('.')) {
                // Consecutive dots or a trailing dot, as in "example.com.", produce an empty label
                // and return -1.
                if (label.isEmpty() || label.length > MAX_LABEL_LENGTH) return -1
                if (p + 1 + label.length > out.size) return -1
                out[p++] = label.length.toByte()
                for (c in label) out[p++] = c.code.toByte()
            }
        }

        // Terminate name + QTYPE + QCLASS
        if (p + 5 > out.size) return -1
        // [p] stays on the terminator, so QTYPE goes at p + 1 and QCLASS at p + 3. For "a.b" the
        // result is 12 + 4 + 5 = 21 bytes.
        out[p] = 0 // End of name
        IpPacket.writeUShort(out, outOffset, transactionId)
        IpPacket.writeUShort(out, outOffset + 2, 0x0100) // Recursion desired
        IpPacket.writeUShort(out, outOffset + 4, 1) // QDCOUNT
        IpPacket.writeUShort(out, outOffset + 6, 0) // ANCOUNT
        IpPacket.writeUShort(out, outOffset + 8, 0) // NSCOUNT
        IpPacket.writeUShort(out, outOffset + 10, 0) // ARCOUNT
        IpPacket.writeUShort(out, p + 1, type)
        IpPacket.writeUShort(out, p + 3, CLASS_IN)
        p += 5

        return p - outOffset
    }

    /**
     * Walks [response] and copies the RDATA of the first A or AAAA record
     * matching [type] into [into]. Allocation-free. Returns false if no
     * such record is present or the buffer is malformed.
     */
    fun firstAddressRecord(
        response: ByteArray,
        offset: Int,
        length: Int,
        type: Int,
        into: ByteArray,
    ): Boolean {
        if (length < HEADER_LENGTH) return false
        val end = offset + length
        val qdCount = IpPacket.readUShort(response, offset + 4)
        val anCount = IpPacket.readUShort(response, offset + 6)
        // With no answers there is nothing to find.
        if (anCount == 0) return false
        // Only A uses 4 bytes; every other [type] expects 16-byte RDATA.
        val addressLen = if (type == TYPE_A) 4 else 16
        if (into.size < addressLen) return false
        var i = offset + QUESTION_OFFSET
        // Skip questions
        for (q in 0 until qdCount) {
            // Question names may be compressed. [skipName] steps past a pointer without following
            // it.
            i = skipName(response, i, end)
            if (i < 0) return false
            i += 4 // QTYPE + QCLASS
            // Equal to [end] is allowed; it means the message holds only questions.
            if (i > end) return false
        }
        // Walk answers
        for (a in 0 until anCount) {
            i = skipName(response, i, end)
            if (i < 0) return false
            // The fixed record part is TYPE 2, CLASS 2, TTL 4 and RDLENGTH 2 bytes.
            if (i + 10 > end) return false
            val rrType = IpPacket.readUShort(response, i)
            val rrClass = IpPacket.readUShort(response, i + 2)
            val rdLength = IpPacket.readUShort(response, i + 8)
            val rdataOffset = i + 10
            if (rdataOffset + rdLength > end) return false
            // A record of the right type but the wrong RDLENGTH is skipped, not treated as an
            // error.
            if (rrType == type && rrClass == CLASS_IN && rdLength == addressLen) {
                System.arraycopy(response, rdataOffset, into, 0, addressLen)
                return true
            }
            i = rdataOffset + rdLength
        }
        return false
    }

    /**
     * Skips a DNS name (handles labels and compression pointers).
     * Returns the offset after the name, or -1 on malformed data.
     */
    private fun skipName(buffer: ByteArray, start: Int, end: Int): Int {
        var i = start
        while (i < end) {
            val labelLen = buffer[i].toInt() and 0xFF
            if (labelLen == 0) return i + 1
            // A pointer is two bytes and always ends the name. Its target is not visited, so
            // pointer loops cannot occur here.
            if (labelLen and 0xC0 == 0xC0) return if (i + 2 <= end) i + 2 else -1
            // Label types 0x40 and 0x80 are reserved.
            if (labelLen and 0xC0 != 0) return -1
            // An overlong label moves [i] past [end]; the loop then exits and returns -1.
            i += labelLen + 1
        }
        return -1
    }

    /**
     * Builds an error response (no answer records) into [out] at [outOffset].
     * Copies the question section from [request]. Returns bytes written
     * or -1 if [out] is too small.
     */
    fun buildErrorResponse(
        request: ByteArray,
        requestOffset: Int,
        query: DnsQuery,
        rcode: Int,
        out: ByteArray,
        outOffset: Int = 0,
    ): Int {
        val questionEnd = HEADER_LENGTH + query.questionLength
        // The check comes before any write, so [out] is untouched on -1.
        if (out.size - outOffset < questionEnd) return -1
        System.arraycopy(request, requestOffset, out, outOffset, questionEnd)
        IpPacket.writeUShort(out, outOffset, query.transactionId)
        IpPacket.writeUShort(out, outOffset + 2, responseFlags(query, rcode))
        // QDCOUNT stays 1 and all other counts are 0; only the rcode carries the result.
        IpPacket.writeUShort(out, outOffset + 4, 1)
        IpPacket.writeUShort(out, outOffset + 6, 0)
        IpPacket.writeUShort(out, outOffset + 8, 0)
        IpPacket.writeUShort(out, outOffset + 10, 0)
        return questionEnd
    }

    /**
     * QR=1, the query's own OPCODE and RD bit echoed, RA=1, RCODE as given.
     */
    private fun responseFlags(query: DnsQuery, rcode: Int): Int =
        (1 shl 15) or
            ((query.opcode and 0xF) shl 11) or
            (if (query.isRecursionDesired) 0x0100 else 0) or
            /**
             * A query with only RD set (0x0100) gives 0x8180 for NOERROR and 0x8183 for NXDOMAIN.
             */
            0x0080 or // RA
            (rcode and 0xF)

    /**
     * Big-endian 32-bit write; [value] is written as its raw bit pattern.
     */
    private fun writeUInt(buffer: ByteArray, offset: Int, value: Int) {
        buffer[offset] = ((value ushr 24) and 0xFF).toByte()
        buffer[offset + 1] = ((value ushr 16) and 0xFF).toByte()
        buffer[offset + 2] = ((value ushr 8) and 0xFF).toByte()
        buffer[offset + 3] = (value and 0xFF).toByte()
    }

    /** The fixed part of an answer: NAME pointer, TYPE, CLASS, TTL, RDLENGTH. */
    private const val ANSWER_FIXED_LENGTH = 12

    /** C0 0C: pointer to the question name at offset 0x0C. */
    private const val COMPRESSION_POINTER_TO_QUESTION = 0xC00C
}
