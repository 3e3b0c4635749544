/*
 * Builds and parses SIP messages and their SDP bodies for a SIP user agent. parse turns raw text
 * into a ParsedSipMessage; its Via, Record-Route and other headers then feed buildResponse,
 * NAT-reflection and digest-challenge parsing, and caller-identity extraction. The build functions
 * assemble REGISTER, OPTIONS, SUBSCRIBE, INVITE, re-INVITE, ACK, BYE, CANCEL, INFO and REFER
 * requests as CRLF-delimited strings with Content-Length set. Requests that follow a dialog route
 * set go through resolveTargetAndRoutes, which picks the Request-URI and Route lines for loose or
 * strict routing. The object keeps no state between calls, so a caller that must reuse a branch,
 * tag or session version has to pass it in.
 */
package com.example.sip

import com.example.domain.model.AudioCodec
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * Stateless singleton: each function depends only on its arguments. The exceptions are generated
 * branches, tags and cnonces, which come from random UUIDs, and SDP session ids, which come from
 * the clock.
 */
object SipMessageParser {
    /**
     * Splits raw text into a start line, headers and a body. Returns null when there are no
     * non-blank header lines, when the start line has fewer than two space-separated tokens, or
     * when a response status is not an integer. Example: "SIP/2.0 180 Ringing" yields a response
     * with statusCode 180 and statusReason "Ringing".
     */
    fun parse(raw: String): ParsedSipMessage? {
        // Turning CRLF into LF lets a single "\n\n" search find the header/body boundary whether
        // the sender used CRLF or bare LF.
        val normalized = raw.replace("\r\n", "\n")
        // Only the first blank line splits, so a body that itself contains blank lines stays
        // whole. With no blank line at all, the whole text is treated as headers and the body is
        // empty.
        val splitAt = normalized.indexOf("\n\n")
        val headerSection = if (splitAt >= 0) normalized.substring(0, splitAt) else normalized
        val body = if (splitAt >= 0) normalized.substring(splitAt + 2) else ""
        // Drops lines that hold only whitespace, which would otherwise be taken as the start line
        // or as malformed headers.
        val lines = headerSection.lines().filter { it.isNotBlank() }
        if (lines.isEmpty()) return null

        val startLine = lines.first().trim()
        val isRequest: Boolean
        val method: String?
        val requestUri: String?
        val statusCode: Int?
        val reason: String?

        if (!startLine.startsWith("SIP/2.0", ignoreCase = true)) {
            // Any start line not beginning with the SIP version token is treated as a request. The
            // method is upper-cased with Locale.US, so "invite" and "INVITE" compare equal later.
            isRequest = true
            // limit = 3 keeps everything after the URI as one token. For example, "INVITE sip:u@h
            // SIP/2.0" becomes [INVITE, sip:u@h, SIP/2.0].
            val parts = startLine.split(" ", limit = 3)
            if (parts.size < 2) return null
            method = parts[0].uppercase(Locale.US)
            requestUri = parts[1]
            statusCode = null
            reason = null
        } else {
            isRequest = false
            val parts = startLine.split(" ", limit = 3)
            if (parts.size < 2) return null
            // The elvis return rejects a response whose second token is not numeric, e.g. "SIP/2.0
            // OK".
            statusCode = parts[1].toIntOrNull() ?: return null
            // Because of limit 3, the reason phrase keeps its inner spaces. "SIP/2.0 200" with no
            // phrase gives an empty reason, not null.
            reason = parts.getOrElse(2) { "" }
            method = null
            requestUri = null
        }

        val headers = linkedMapOf<String, String>()
        val viaHeaders = mutableListOf<String>()
        val recordRouteHeaders = mutableListOf<String>()
        // Compact one-letter names map to full names, so lookups by full name also find them. The
        // lookup lowercases first, so "V" and "v" both become "Via"; every other name keeps its
        // original spelling.
        val compactMap = mapOf(
            "v" to "Via",
            "f" to "From",
            "t" to "To",
            "i" to "Call-ID",
            "m" to "Contact",
            "l" to "Content-Length",
            "c" to "Content-Type"
        )
        
        lines.drop(1).forEach { line ->
            val idx = line.indexOf(':')
            // idx > 0 skips lines that have no colon or start with one.
            if (idx > 0) {
                val rawKey = line.substring(0, idx).trim()
                val key = compactMap[rawKey.lowercase(Locale.US)] ?: rawKey
                val value = line.substring(idx + 1).trim()
                // Each Via line adds one entry in arrival order, and buildResponse later echoes
                // them in that same order.
                if (key.equals("Via", ignoreCase = true)) {
                    viaHeaders += value
                }
                // Record-Route values are split on top-level commas so each route becomes its own
                // entry. For example, "<sip:a;lr>, <sip:b;lr>" gives two entries.
                if (key.equals("Record-Route", ignoreCase = true)) {
                    recordRouteHeaders += splitCommaHeadersOutsideQuotes(value)
                }
                // headers holds one value per spelled key, so a repeated header overwrites the
                // earlier one. Only viaHeaders and recordRouteHeaders see every occurrence, and
                // keys that differ only in case are stored separately.
                headers[key] = value
            }
        }

        return ParsedSipMessage(
            isRequest = isRequest,
            method = method,
            requestUri = requestUri,
            statusCode = statusCode,
            statusReason = reason,
            headers = headers,
            viaHeaders = viaHeaders,
            recordRouteHeaders = recordRouteHeaders,
            body = body
        )
    }

    /**
     * Appends ";tag=" plus the given tag unless a tag parameter already sits at the start or after
     * a semicolon. Example: "<sip:u@h>" with "ab12" becomes "<sip:u@h>;tag=ab12", while
     * "<sip:u@h>;tag=x" is returned unchanged.
     */
    fun ensureTag(header: String, tag: String): String {
        if (Regex("(?i)(?:^|;)\\s*tag=").containsMatchIn(header)) return header
        return "$header;tag=$tag"
    }

    /**
     * Returns the URI inside the first pair of angle brackets, or else the text before the first
     * semicolon; blank input gives "". Example: "\"Desk\" <sip:u@h;transport=udp>;expires=60"
     * gives "sip:u@h;transport=udp", and "sip:u@h;expires=60" gives "sip:u@h".
     */
    fun extractContactUri(contactHeader: String): String {
        val trimmed = contactHeader.trim()
        if (trimmed.isBlank()) return ""

        // Angle brackets are tried first because a bracketed URI can carry its own semicolon
        // parameters, which the semicolon cut below would truncate.
        val angleMatch = Regex("<([^>]+)>").find(trimmed)
        val angleUri = angleMatch?.groupValues?.get(1)?.trim()
        if (!angleUri.isNullOrBlank()) return angleUri

        return trimmed.substringBefore(";").trim()
    }

    /**
     * Parses NAT-reflection metadata from response headers.
     * Checks the top Via first (RFC3581 rport/received), then falls back to
     * the Contact header where some carrier SBCs stamp their observed IP:port.
     */
    fun parseViaNatReflection(msg: ParsedSipMessage): ViaNatReflection? {
        // Top Via: rport=NNNNN and received=x.x.x.x (RFC 3581)
        val topVia = msg.viaHeaders.firstOrNull()
        // Only the first Via is read. Its received value runs up to a quote, semicolon or
        // whitespace, so a host:port value keeps its colon, while an optional sip: or sips: prefix
        // and the quotes are dropped. Example: ";rport=40000;received=R" gives received R and
        // rport 40000.
        var nat = topVia?.let {
            val received = Regex(";\\s*received=\"?(?:sips?:)?([^\";\\s]+)\"?", RegexOption.IGNORE_CASE)
                .find(it)?.groupValues?.get(1)
            val rport = Regex(";\\s*rport=(\\d+)", RegexOption.IGNORE_CASE)
                .find(it)?.groupValues?.get(1)?.toIntOrNull()
            ViaNatReflection(received = received, rport = rport)
        }

        // Some carriers omit rport/received from Via but embed received in Contact, e.g.:
        // Contact: <sip:92xxx@REFLECTED_IP:PORT;transport=udp;received="sip:REFLECTED_IP:PORT">
        val contact = msg.header("Contact")
        // The Contact fallback runs only when one of the two fields is still missing, and it fills
        // only that field, so a value found in Via is never replaced.
        if ((nat?.received.isNullOrBlank() || nat?.rport == null) && !contact.isNullOrBlank()) {
            // Unlike the Via pattern, this one stops the address at a colon and captures an
            // optional port after it. For example, received="sip:R:5062" yields address R and port
            // 5062.
            val received = Regex(";\\s*received=\"?(?:sips?:)?([^\":;\\s]+)(?::(\\d+))?\"?", RegexOption.IGNORE_CASE)
                .find(contact)
            if (received != null) {
                val ip   = received.groupValues[1].ifBlank { null }
                val port = received.groupValues.getOrNull(2)?.toIntOrNull()
                nat = ViaNatReflection(
                    received = nat?.received ?: ip,
                    rport    = nat?.rport ?: port
                )
            }
        }

        // Null means neither an address nor a port was found anywhere; a result holding just one
        // of them is still returned.
        return if (nat?.received.isNullOrBlank() && nat?.rport == null) null else nat
    }

    /**
     * Reads Proxy-Authenticate first and falls back to WWW-Authenticate. Returns null when neither
     * is present, when the chosen value lacks "Digest", or when realm or nonce cannot be found.
     * isProxy records which of the two headers supplied the challenge.
     */
    fun parseDigestChallenge(msg: ParsedSipMessage): DigestChallenge? {
        val proxy = msg.header("Proxy-Authenticate")
        val www = msg.header("WWW-Authenticate")
        val raw = proxy ?: www ?: return null
        if (!raw.contains("Digest", ignoreCase = true)) return null

        // The key goes into the pattern as written. A quoted value is tried first; otherwise an
        // unquoted value runs to the next comma or whitespace. For example, qop="auth,auth-int"
        // gives "auth,auth-int", which buildDigestHeaderValue then splits on commas.
        fun extractParam(key: String): String? {
            Regex("""$key="([^"]+)"""", RegexOption.IGNORE_CASE).find(raw)?.groupValues?.get(1)?.let { return it }
            return Regex("""$key=([^,\s]+)""", RegexOption.IGNORE_CASE).find(raw)?.groupValues?.get(1)
        }

        return DigestChallenge(
            realm = extractParam("realm") ?: return null,
            nonce = extractParam("nonce") ?: return null,
            qop = extractParam("qop"),
            opaque = extractParam("opaque"),
            isProxy = proxy != null
        )
    }

    /**
     * HA1 = MD5(username:realm:password) and HA2 = MD5(method:uri). With qop auth, response =
     * MD5(HA1:nonce:nc:cnonce:auth:HA2); otherwise it is MD5(HA1:nonce:HA2). The server hashes the
     * same method and uri, so they must match the request that carries the header.
     */
    fun buildDigestHeaderValue(
        username: String,
        password: String,
        method: String,
        uri: String,
        challenge: DigestChallenge
    ): String {
        // Each digest byte becomes two lowercase hex digits, giving a 32-character string.
        // toByteArray encodes the input as UTF-8.
        fun md5(value: String): String {
            val bytes = MessageDigest.getInstance("MD5").digest(value.toByteArray())
            return bytes.joinToString("") { b -> "%02x".format(b) }
        }

        val ha1 = md5("$username:${challenge.realm}:$password")
        val ha2 = md5("$method:$uri")
        // The nonce count is fixed at 1, and each call draws a new 12-hex-digit cnonce, so with
        // qop two calls for the same request give different responses.
        val nc = "00000001"
        val cnonce = UUID.randomUUID().toString().replace("-", "").take(12)
        // qop is used only when the challenge lists "auth" among its comma-separated options. A
        // challenge offering "auth-int" alone leaves useQop false and the formula without qop is
        // used.
        val useQop = challenge.qop?.split(",")?.any { it.trim().equals("auth", ignoreCase = true) } == true

        val response = if (useQop) {
            md5("$ha1:${challenge.nonce}:$nc:$cnonce:auth:$ha2")
        } else {
            md5("$ha1:${challenge.nonce}:$ha2")
        }

        val parts = mutableListOf(
            """Digest username="$username"""",
            """realm="${challenge.realm}"""",
            """nonce="${challenge.nonce}"""",
            """uri="$uri"""",
            """response="$response"""",
            "algorithm=MD5"
        )

        // qop, nc and cnonce are sent exactly when they went into the hash, so the server can
        // recompute the same response.
        if (useQop) {
            parts += "qop=auth"
            parts += "nc=$nc"
            parts += """cnonce="$cnonce""""
        }

        val opaque = challenge.opaque
        // opaque is echoed back in quotes when the challenge carried a non-blank value, and
        // omitted otherwise.
        if (!opaque.isNullOrBlank()) parts += """opaque="${challenge.opaque}""""

        return parts.joinToString(", ")
    }

    /**
     * Each call gets a fresh branch, while Call-ID, CSeq and From tag come from the arguments. A
     * retry after a challenge can therefore keep the same Call-ID and tag, raise the CSeq and add
     * the credential header through authHeaderName and authHeaderValue.
     */
    fun buildRegister(
        domain: String,
        username: String,
        displayName: String,
        localIp: String,
        localPort: Int,
        transport: String,
        callId: String,
        cseq: Int,
        fromTag: String,
        expires: Int = 120,
        authHeaderName: String? = null,
        authHeaderValue: String? = null,
        contactIp: String = localIp,
        contactPort: Int = localPort
    ): String {
        // Fixed prefix plus the first 12 hex digits of a random UUID. Every builder here that
        // makes its own branch uses this same pattern.
        val branch = "z9hG4bK" + UUID.randomUUID().toString().replace("-", "").take(12)
        val requestUri = "sip:$domain"
        // The address-of-record appears in both From and To; To carries no tag.
        val aor = "sip:$username@$domain"
        val sb = StringBuilder()

        sb.append("REGISTER $requestUri SIP/2.0\r\n")
        // The bare rport parameter asks the server to report the observed source port in the
        // response Via, which parseViaNatReflection reads.
        sb.append("Via: SIP/2.0/$transport $localIp:$localPort;rport;branch=$branch\r\n")
        sb.append("Max-Forwards: 70\r\n")
        // A blank display name falls back to the username inside the quotes.
        sb.append("From: \"${displayName.ifBlank { username }}\" <$aor>;tag=$fromTag\r\n")
        sb.append("To: <$aor>\r\n")
        sb.append("Call-ID: $callId\r\n")
        sb.append("CSeq: $cseq REGISTER\r\n")
        // Contact uses contactIp and contactPort. These default to the Via address, but a caller
        // can pass an address learned through NAT reflection while Via stays local.
        sb.append("Contact: <sip:$username@$contactIp:$contactPort;transport=${transport.lowercase(Locale.US)}>\r\n")
        sb.append("Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, REFER, NOTIFY\r\n")
        sb.append("Expires: $expires\r\n")
        sb.append("User-Agent: PulseSIP-Android/1.1\r\n")

        // The credential line is written only when both name and value are non-null; one without
        // the other is silently skipped.
        if (authHeaderName != null && authHeaderValue != null) {
            sb.append("$authHeaderName: $authHeaderValue\r\n")
        }

        sb.append("Content-Length: 0\r\n")
        sb.append("\r\n")
        return sb.toString()
    }

    /**
     * From defaults to the account address-of-record with a fresh random 8-character tag on every
     * call, and To defaults to the bare target in brackets. Both can be overridden to send within
     * an existing dialog. routeSet decides the Request-URI and the Route lines through
     * resolveTargetAndRoutes.
     */
    fun buildOptionsPing(
        targetUri: String,
        domain: String,
        username: String,
        displayName: String,
        localIp: String,
        localPort: Int,
        transport: String,
        callId: String,
        cseq: Int,
        fromHeaderOverride: String? = null,
        toHeaderOverride: String? = null,
        contactIp: String = localIp,
        contactPort: Int = localPort,
        routeSet: List<String> = emptyList()
    ): String {
        val branch = "z9hG4bK" + UUID.randomUUID().toString().replace("-", "").take(12)
        val aor = "sip:$username@$domain"
        val fromTag = UUID.randomUUID().toString().replace("-", "").take(8)
        val fromHeader = fromHeaderOverride ?: "\"${displayName.ifBlank { username }}\" <$aor>;tag=$fromTag"
        val toHeader = toHeaderOverride ?: "<$targetUri>"

        val (requestUri, effectiveRoutes) = resolveTargetAndRoutes(targetUri, routeSet)
        val sb = StringBuilder()
        sb.append("OPTIONS $requestUri SIP/2.0\r\n")
        sb.append("Via: SIP/2.0/$transport $localIp:$localPort;rport;branch=$branch\r\n")
        sb.append("Max-Forwards: 70\r\n")
        // Route lines follow Max-Forwards in route-set order. Under strict routing, the last of
        // them is the original target.
        effectiveRoutes.forEach { sb.append("Route: $it\r\n") }
        sb.append("From: $fromHeader\r\n")
        sb.append("To: $toHeader\r\n")
        sb.append("Call-ID: $callId\r\n")
        sb.append("CSeq: $cseq OPTIONS\r\n")
        sb.append("Contact: <sip:$username@$contactIp:$contactPort;transport=${transport.lowercase(Locale.US)}>\r\n")
        sb.append("Accept: application/sdp\r\n")
        sb.append("Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, REFER, NOTIFY\r\n")
        sb.append("User-Agent: PulseSIP-Android/1.1\r\n")
        sb.append("Content-Length: 0\r\n")
        sb.append("\r\n")
        return sb.toString()
    }

    /**
     * Via carries ip and port, while Contact carries externalIp and externalPort, so the address
     * where notifications for the subscription arrive can differ from the local socket. No SDP or
     * body is sent.
     */
    fun buildMessageSummarySubscribe(
        requestTarget: String,
        domain: String,
        username: String,
        displayName: String,
        ip: String,
        port: Int,
        externalIp: String = ip,
        externalPort: Int = port,
        transport: String,
        callId: String,
        cseq: Int,
        fromTag: String,
        expiresSeconds: Int,
        fromHeaderOverride: String? = null,
        toHeader: String? = null,
        routeSet: List<String> = emptyList(),
        authHeaderName: String? = null,
        authHeaderValue: String? = null
    ): String {
        val branch = "z9hG4bK" + UUID.randomUUID().toString().replace("-", "").take(12)
        val aor = "sip:$username@$domain"
        val fromHeader = fromHeaderOverride ?: "\"${displayName.ifBlank { username }}\" <$aor>;tag=$fromTag"
        val to = toHeader ?: "<$requestTarget>"
        val (requestUri, effectiveRoutes) = resolveTargetAndRoutes(requestTarget, routeSet)
        val sb = StringBuilder()
        sb.append("SUBSCRIBE $requestUri SIP/2.0\r\n")
        sb.append("Via: SIP/2.0/$transport $ip:$port;rport;branch=$branch\r\n")
        sb.append("Max-Forwards: 70\r\n")
        effectiveRoutes.forEach { sb.append("Route: $it\r\n") }
        sb.append("From: $fromHeader\r\n")
        sb.append("To: $to\r\n")
        sb.append("Call-ID: $callId\r\n")
        sb.append("CSeq: $cseq SUBSCRIBE\r\n")
        sb.append("Contact: <sip:$username@$externalIp:$externalPort;transport=${transport.lowercase(Locale.US)}>\r\n")
        sb.append("Event: message-summary\r\n")
        sb.append("Accept: application/simple-message-summary\r\n")
        // A negative expiry is clamped to 0; Expires 0 is the value that ends a subscription.
        sb.append("Expires: ${expiresSeconds.coerceAtLeast(0)}\r\n")
        sb.append("Allow: SUBSCRIBE, NOTIFY\r\n")
        sb.append("User-Agent: PulseSIP-Android/1.1\r\n")
        if (authHeaderName != null && authHeaderValue != null) {
            sb.append("$authHeaderName: $authHeaderValue\r\n")
        }
        sb.append("Content-Length: 0\r\n")
        sb.append("\r\n")
        return sb.toString()
    }

    /**
     * Returns null when the body has neither a Messages-Waiting header nor a Voice-Message line.
     * Example: "Messages-Waiting: yes" plus "Voice-Message: 2/5 (0/0)" gives waiting true, 2 new
     * and 5 old.
     */
    fun parseMessageSummary(body: String): MessageSummary? {
        val headers = body
            .lineSequence()
            .mapNotNull { line ->
                val idx = line.indexOf(':')
                // Lines without a key before the colon are skipped. Keys are lowercased so header
                // case does not matter, and a duplicate key keeps its last value.
                if (idx <= 0) return@mapNotNull null
                line.substring(0, idx).trim().lowercase(Locale.US) to line.substring(idx + 1).trim()
            }
            .toMap()

        // Any present value other than yes, compared case-insensitively, gives false rather than
        // null.
        val messagesWaiting = headers["messages-waiting"]?.equals("yes", ignoreCase = true)
        // Only the first Voice-Message line counts. The multiline flag lets ^ match at each line
        // start, so the line can sit anywhere in the body.
        val voicemailCounts = Regex("""(?im)^\s*Voice-Message\s*:\s*(\d+)\s*/\s*(\d+)""")
            .find(body)
            ?.let { match ->
                val newMessages = match.groupValues[1].toIntOrNull() ?: 0
                val oldMessages = match.groupValues[2].toIntOrNull() ?: 0
                newMessages to oldMessages
            }

        if (messagesWaiting == null && voicemailCounts == null) return null
        val newMessages = voicemailCounts?.first ?: 0
        val oldMessages = voicemailCounts?.second ?: 0
        // An explicit Messages-Waiting value wins. Without it, the flag is derived from the new
        // count, so "Voice-Message: 0/3" alone gives false.
        val hasNewMessages = messagesWaiting ?: (newMessages > 0)
        return MessageSummary(
            messagesWaiting = hasNewMessages,
            newVoiceMessages = newMessages,
            oldVoiceMessages = oldMessages
        )
    }

    /**
     * Result of parseCallerIdentityWithPai. callerName is null when no usable name differs from
     * the number; rawPaiHeader is null when the From header was used.
     */
    data class PaiIdentity(
        val callerName: String?,
        val callerNumber: String,
        val uri: String,
        val rawPaiHeader: String?
    )

    /**
     * targetUri is used unchanged as both the Request-URI and To, with no route set. Contact
     * reuses the Via address, and the SDP uses rtpIp and rtpPort, which may differ from it.
     * viaBranch is a parameter so the caller can keep the branch for a later CANCEL or ACK.
     */
    fun buildInvite(
        targetUri: String,
        domain: String,
        username: String,
        displayName: String,
        viaIp: String,
        viaPort: Int,
        rtpIp: String,
        rtpPort: Int,
        transport: String,
        callId: String,
        cseq: Int,
        fromTag: String,
        viaBranch: String = "z9hG4bK" + UUID.randomUUID().toString().replace("-", "").take(12),
        codecs: List<AudioCodec> = AudioCodec.defaultSelection,
        authHeaderName: String? = null,
        authHeaderValue: String? = null,
        sdesCrypto: SdesCryptoAttribute? = null
    ): String {
        val fromUri = "sip:$username@$domain"
        /**
         * The initial offer is always sendrecv and has no payload-type overrides, so each codec is
         * listed under its own payloadType.
         */
        val sdp = buildSdp(
            localIp = rtpIp,
            rtpPort = rtpPort,
            isHold = false,
            codecs = codecs,
            localSdesCrypto = sdesCrypto
        )

        val sb = StringBuilder()
        sb.append("INVITE $targetUri SIP/2.0\r\n")
        sb.append("Via: SIP/2.0/$transport $viaIp:$viaPort;rport;branch=$viaBranch\r\n")
        sb.append("Max-Forwards: 70\r\n")
        sb.append("From: \"${displayName.ifBlank { username }}\" <$fromUri>;tag=$fromTag\r\n")
        sb.append("To: <$targetUri>\r\n")
        sb.append("Call-ID: $callId\r\n")
        sb.append("CSeq: $cseq INVITE\r\n")
        sb.append("Contact: <sip:$username@$viaIp:$viaPort;transport=${transport.lowercase(Locale.US)}>\r\n")
        sb.append("Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, REFER, NOTIFY\r\n")
        sb.append("Supported: replaces\r\n")
        sb.append("User-Agent: PulseSIP-Android/1.1\r\n")

        if (authHeaderName != null && authHeaderValue != null) {
            sb.append("$authHeaderName: $authHeaderValue\r\n")
        }

        sb.append("Content-Type: application/sdp\r\n")
        /**
         * Content-Length counts UTF-8 bytes of the SDP, not characters, so non-ASCII text in the
         * body still yields a correct length.
         */
        sb.append("Content-Length: ${sdp.toByteArray().size}\r\n")
        sb.append("\r\n")
        sb.append(sdp)
        return sb.toString()
    }

    /**
     * From and To are written exactly as passed, tags included. Contact is added only when a
     * non-blank value is given, and routeSet controls the Request-URI and Route lines.
     */
    fun buildAck(
        targetUri: String,
        fromHeader: String,
        toHeader: String,
        localIp: String,
        localPort: Int,
        transport: String,
        callId: String,
        cseqNumber: Int,
        viaBranch: String? = null,
        routeSet: List<String> = emptyList(),
        contactHeader: String? = null
    ): String {
        // Passing the INVITE's branch keeps the ACK in that INVITE's transaction; null gives a new
        // branch instead.
        val branch = viaBranch ?: ("z9hG4bK" + UUID.randomUUID().toString().replace("-", "").take(12))
        val (requestUri, effectiveRoutes) = resolveTargetAndRoutes(targetUri, routeSet)
        val sb = StringBuilder()
        sb.append("ACK $requestUri SIP/2.0\r\n")
        sb.append("Via: SIP/2.0/$transport $localIp:$localPort;rport;branch=$branch\r\n")
        sb.append("Max-Forwards: 70\r\n")
        effectiveRoutes.forEach { sb.append("Route: $it\r\n") }
        sb.append("From: $fromHeader\r\n")
        sb.append("To: $toHeader\r\n")
        sb.append("Call-ID: $callId\r\n")
        sb.append("CSeq: $cseqNumber ACK\r\n")
        if (!contactHeader.isNullOrBlank()) {
            sb.append("Contact: $contactHeader\r\n")
        }
        sb.append("User-Agent: PulseSIP-Android/1.1\r\n")
        sb.append("Content-Length: 0\r\n")
        sb.append("\r\n")
        return sb.toString()
    }

    /**
     * From and To are written as passed, so they must already carry the dialog tags. The route set
     * is applied, and credentials are added only when both name and value are present.
     */
    fun buildBye(
        targetUri: String,
        fromHeader: String,
        toHeader: String,
        localIp: String,
        localPort: Int,
        transport: String,
        callId: String,
        cseqNumber: Int,
        routeSet: List<String> = emptyList(),
        authHeaderName: String? = null,
        authHeaderValue: String? = null
    ): String {
        val branch = "z9hG4bK" + UUID.randomUUID().toString().replace("-", "").take(12)
        val (requestUri, effectiveRoutes) = resolveTargetAndRoutes(targetUri, routeSet)
        val sb = StringBuilder()
        sb.append("BYE $requestUri SIP/2.0\r\n")
        sb.append("Via: SIP/2.0/$transport $localIp:$localPort;rport;branch=$branch\r\n")
        sb.append("Max-Forwards: 70\r\n")
        effectiveRoutes.forEach { sb.append("Route: $it\r\n") }
        sb.append("From: $fromHeader\r\n")
        sb.append("To: $toHeader\r\n")
        sb.append("Call-ID: $callId\r\n")
        sb.append("CSeq: $cseqNumber BYE\r\n")
        sb.append("User-Agent: PulseSIP-Android/1.1\r\n")
        if (authHeaderName != null && authHeaderValue != null) {
            sb.append("$authHeaderName: $authHeaderValue\r\n")
        }
        sb.append("Content-Length: 0\r\n")
        sb.append("\r\n")
        return sb.toString()
    }

    /**
     * Returns only the Request-URI chosen by resolveTargetAndRoutes: targetUri when the route set
     * is empty or its first entry is loose, otherwise the first route's URI.
     */
    fun resolveRequestUri(targetUri: String, routeSet: List<String>): String {
        return resolveTargetAndRoutes(targetUri, routeSet).first
    }

    /**
     * Writes targetUri verbatim with no route handling, no Contact and no body. A CANCEL is
     * matched to its INVITE through these fields, so passing the INVITE's Request-URI, From,
     * Call-ID, CSeq number and viaBranch ties them together; a null branch gives a new one.
     */
    fun buildCancel(
        targetUri: String,
        fromHeader: String,
        toHeader: String,
        localIp: String,
        localPort: Int,
        transport: String,
        callId: String,
        cseqNumber: Int,
        viaBranch: String? = null
    ): String {
        val branch = viaBranch ?: ("z9hG4bK" + UUID.randomUUID().toString().replace("-", "").take(12))
        val sb = StringBuilder()
        sb.append("CANCEL $targetUri SIP/2.0\r\n")
        sb.append("Via: SIP/2.0/$transport $localIp:$localPort;rport;branch=$branch\r\n")
        sb.append("Max-Forwards: 70\r\n")
        sb.append("From: $fromHeader\r\n")
        sb.append("To: $toHeader\r\n")
        sb.append("Call-ID: $callId\r\n")
        sb.append("CSeq: $cseqNumber CANCEL\r\n")
        sb.append("User-Agent: PulseSIP-Android/1.1\r\n")
        sb.append("Content-Length: 0\r\n")
        sb.append("\r\n")
        return sb.toString()
    }

    /**
     * Builds a response by echoing the request's Via and Record-Route lines, From, Call-ID and
     * CSeq, then adding a local Contact and an optional SDP body.
     */
    fun buildResponse(
        request: ParsedSipMessage,
        statusCode: Int,
        reason: String,
        localIp: String,
        localPort: Int,
        username: String,
        transportType: String,
        body: String? = null,
        toHeaderOverride: String? = null
    ): String {
        val toHeader = toHeaderOverride ?: run {
            // A 100 keeps the request's To unchanged; other codes get a random 8-hex tag unless To
            // already has one. A new tag is drawn on every call, so passing toHeaderOverride keeps
            // one tag across, for example, a 180 and a 200 to the same request.
            if (statusCode == 100) request.to else ensureTag(request.to, UUID.randomUUID().toString().take(8))
        }

        val sb = StringBuilder()
        sb.append("SIP/2.0 $statusCode $reason\r\n")

        // Via and Record-Route values are copied in received order, one line each. Because
        // Record-Route was split during parsing, each route appears on its own line.
        request.viaHeaders.forEach { via -> sb.append("Via: $via\r\n") }
        request.recordRouteHeaders.forEach { recordRoute -> sb.append("Record-Route: $recordRoute\r\n") }

        sb.append("From: ${request.from}\r\n")
        sb.append("To: $toHeader\r\n")
        sb.append("Call-ID: ${request.callId}\r\n")
        sb.append("CSeq: ${request.cseq}\r\n")
        sb.append("Contact: <sip:$username@$localIp:$localPort;transport=${transportType.lowercase(Locale.US)}>\r\n")
        sb.append("User-Agent: PulseSIP-Android/1.1\r\n")

        // Any body is labelled application/sdp, and its Content-Length counts UTF-8 bytes.
        if (body != null) {
            sb.append("Content-Type: application/sdp\r\n")
            sb.append("Content-Length: ${body.toByteArray().size}\r\n")
            sb.append("\r\n")
            sb.append(body)
        } else {
            sb.append("Content-Length: 0\r\n")
            sb.append("\r\n")
        }

        return sb.toString()
    }

    fun buildSdp(
        localIp: String,
        rtpPort: Int,
        isHold: Boolean,
        codecs: List<AudioCodec> = AudioCodec.defaultSelection,
        dynamicPayloadTypeOverrides: Map<AudioCodec, Int> = emptyMap(),
        sessionVersionOverride: Long? = null,
        localSdesCrypto: SdesCryptoAttribute? = null
    ): String {
        // The session id is the current Unix time in seconds. The version defaults to the same
        // value, and sessionVersionOverride lets a re-offer raise it explicitly.
        val sessionId = System.currentTimeMillis() / 1000
        val sessionVersion = sessionVersionOverride ?: sessionId
        val direction = if (isHold) "a=sendonly" else "a=sendrecv"

        // Duplicate codecs are removed, keeping first positions. An empty list falls back to PCMU,
        // so the m= line always lists at least one audio codec besides 101.
        val selectedCodecs = codecs.distinct().ifEmpty { listOf(AudioCodec.PCMU) }
        val payloadNumbers = selectedCodecs.map { codec ->
            dynamicPayloadTypeOverrides[codec] ?: codec.payloadType
        }

        // Payload 101 is appended to every offer and declared below as telephone-event. Example:
        // if PCMU's payloadType is 0, codecs [OPUS, PCMU] with an OPUS override of 111 give "111 0
        // 101".
        val payloadLine = payloadNumbers.joinToString(" ") + " 101"

        // A local SDES attribute switches the profile to RTP/SAVP, and its crypto line is written
        // right after the m= line.
        val proto = if (localSdesCrypto != null) "RTP/SAVP" else "RTP/AVP"
        val sb = StringBuilder()
        sb.append("v=0\r\n")
        sb.append("o=PulseSIP $sessionId $sessionVersion IN IP4 $localIp\r\n")
        sb.append("s=PulseSIP Voice Session\r\n")
        sb.append("c=IN IP4 $localIp\r\n")
        sb.append("t=0 0\r\n")
        sb.append("m=audio $rtpPort $proto $payloadLine\r\n")
        if (localSdesCrypto != null) {
            sb.append(localSdesCrypto.toSdpAttributeLine() + "\r\n")
        }

        selectedCodecs.forEach { codec ->
            val payloadNumber = dynamicPayloadTypeOverrides[codec] ?: codec.payloadType
            // OPUS is described as 48000 Hz with two channels plus an fmtp line. Every other codec
            // gets one rtpmap line built from its sdpName and clockRate.
            if (codec == AudioCodec.OPUS) {
                sb.append("a=rtpmap:$payloadNumber opus/48000/2\r\n")
                sb.append("a=fmtp:$payloadNumber minptime=10;useinbandfec=1;usedtx=1\r\n")
            } else {
                sb.append("a=rtpmap:$payloadNumber ${codec.sdpName}/${codec.clockRate}\r\n")
            }
        }

        sb.append("a=rtpmap:101 telephone-event/8000\r\n")
        sb.append("a=fmtp:101 0-16\r\n")
        sb.append("a=ptime:20\r\n")
        // Hold is sendonly and everything else is sendrecv, so calling again with isHold false
        // resumes two-way audio.
        sb.append("$direction\r\n")
        return sb.toString()
    }

    /**
     * Reads the remote audio address, port, codec, telephone-event payload and SRTP hints from
     * SDP. Returns null when no IPv4 connection address is found or the audio port is missing or
     * not positive.
     */
    fun parseSdpMediaTarget(
        sdp: String,
        preferredCodecs: List<AudioCodec> = AudioCodec.defaultSelection
    ): SdpMediaTarget? {
        var sessionIp: String? = null
        var mediaIp: String? = null
        // inMedia is true from an m=audio line until the next m= line. Crypto and rtpmap
        // attributes are read only in that span, and c= lines seen outside it are treated as
        // session-level.
        var inMedia = false
        var mediaPort: Int? = null
        var mediaProto: String? = null
        var remoteSdesCrypto: SdesCryptoAttribute? = null
        val offeredPayloadTypes = mutableListOf<Int>()
        val rtpmapMap = mutableMapOf<Int, String>()
        // Stays 101 unless the remote declares telephone-event under another number.
        var telephoneEventPt = 101

        sdp.replace("\r\n", "\n").lines().forEach { line ->
            val trimmed = line.trim()
            when {
                // A later m=audio line clears the payload list and replaces the port and profile,
                // so the last audio section decides them.
                trimmed.startsWith("m=audio ") -> {
                    inMedia = true
                    val parts = trimmed.split(" ").filter { it.isNotBlank() }
                    mediaPort = parts.getOrNull(1)?.toIntOrNull()
                    mediaProto = parts.getOrNull(2) ?: ""
                    offeredPayloadTypes.clear()
                    parts.drop(3).forEach { token ->
                        token.toIntOrNull()?.let { offeredPayloadTypes.add(it) }
                    }
                }
                trimmed.startsWith("m=") -> inMedia = false
                trimmed.startsWith("c=IN IP4 ") -> {
                    // Only "IN IP4" connection lines are read, and a "/ttl" suffix is removed.
                    // Example: "c=IN IP4 H/127" gives H.
                    val ip = trimmed.removePrefix("c=IN IP4 ").substringBefore("/").trim()
                    if (inMedia) mediaIp = ip else sessionIp = ip
                }
                inMedia && trimmed.startsWith("a=crypto:", ignoreCase = true) -> {
                    // Only the first crypto attribute of the audio section is kept.
                    if (remoteSdesCrypto == null) {
                        remoteSdesCrypto = SdesCryptoAttribute.parse(trimmed)
                    }
                }
                inMedia && trimmed.startsWith("a=rtpmap:", ignoreCase = true) -> {
                    // a=rtpmap:<pt> <encoding>/<ratio>...
                    val afterColon = trimmed.substringAfter(":")
                    // Example: "a=rtpmap:96 opus/48000/2" maps 96 to "opus". A telephone-event
                    // entry also records its number for DTMF.
                    val pt = afterColon.substringBefore(" ").trim().toIntOrNull()
                    val encoding = afterColon.substringAfter(" ").substringBefore("/").trim()
                    if (pt != null && encoding.isNotBlank()) {
                        rtpmapMap[pt] = encoding
                        if (encoding.equals("telephone-event", ignoreCase = true)) {
                            telephoneEventPt = pt
                        }
                    }
                }
            }
        }

        val ip = mediaIp ?: sessionIp
        // mediaPort is a var changed inside the lambda, so Kotlin cannot smart-cast it and needs
        // !!. Port 0 yields null.
        if (ip.isNullOrBlank() || mediaPort == null || mediaPort!! <= 0) return null

        val preferred = preferredCodecs.ifEmpty { AudioCodec.defaultSelection }
        // Walks the payload numbers in the remote's order and takes the first that matches a
        // preferred codec, by rtpmap name when one was given, otherwise by static payloadType.
        // When none matches, the first preferred codec is returned anyway.
        val selectedCodec = offeredPayloadTypes.firstNotNullOfOrNull { pt ->
            val encodingFromRtpmap = rtpmapMap[pt]
            if (!encodingFromRtpmap.isNullOrBlank()) {
                preferred.firstOrNull { it.sdpName.equals(encodingFromRtpmap, ignoreCase = true) }
            } else {
                preferred.firstOrNull { it.payloadType == pt }
            }
        } ?: preferred.first()

        // Finds the remote's own number for the chosen codec, so a dynamic number such as 96 for
        // opus is used instead of the local default; it falls back to the codec's payloadType.
        val selectedPayloadType = offeredPayloadTypes.firstOrNull { pt ->
            val encodingFromRtpmap = rtpmapMap[pt]
            if (!encodingFromRtpmap.isNullOrBlank()) {
                selectedCodec.sdpName.equals(encodingFromRtpmap, ignoreCase = true)
            } else {
                pt == selectedCodec.payloadType
            }
        } ?: selectedCodec.payloadType

        // Builds a display label from the upper-cased sdpName and a fixed rate text: OPUS shows
        // 48kHz, G722 shows 16kHz, and every other codec shows 8kHz.
        val codecInfo = "${selectedCodec.sdpName.uppercase(Locale.US)} / ${
            when (selectedCodec) {
                AudioCodec.OPUS -> "48kHz"
                AudioCodec.G722 -> "16kHz"
                else -> "8kHz"
            }
        }"

        // Media counts as secure when the profile contains SAVP or a crypto attribute was seen,
        // even if the profile says RTP/AVP.
        val isSavp = (mediaProto?.contains("SAVP", ignoreCase = true) == true) || remoteSdesCrypto != null

        return SdpMediaTarget(
            remoteIp = ip,
            remoteRtpPort = mediaPort!!,
            negotiatedPayloadType = selectedPayloadType,
            negotiatedCodecLabel = codecInfo,
            telephoneEventPt = telephoneEventPt,
            negotiatedCodec = selectedCodec,
            isSavp = isSavp,
            remoteSdesCrypto = remoteSdesCrypto
        )
    }

    /**
     * Sends one digit as an INFO request with an application/dtmf-relay body. Example: digit '5'
     * with the default 160 ms gives "Signal=5\r\nDuration=160\r\n", which is 24 bytes.
     */
    fun buildSipInfoDtmf(
        targetUri: String,
        from: String,
        to: String,
        localIp: String,
        localPort: Int,
        transport: String,
        callId: String,
        cseqNumber: Int,
        digit: Char,
        durationMs: Int = 160,
        routeSet: List<String> = emptyList()
    ): String {
        val branch = "z9hG4bK" + UUID.randomUUID().toString().replace("-", "").take(12)
        // The body uses CRLF line ends, and Content-Length below counts its UTF-8 bytes.
        val payload = "Signal=$digit\r\nDuration=$durationMs\r\n"
        val (requestUri, effectiveRoutes) = resolveTargetAndRoutes(targetUri, routeSet)
        val sb = StringBuilder()
        sb.append("INFO $requestUri SIP/2.0\r\n")
        sb.append("Via: SIP/2.0/$transport $localIp:$localPort;rport;branch=$branch\r\n")
        sb.append("Max-Forwards: 70\r\n")
        effectiveRoutes.forEach { sb.append("Route: $it\r\n") }
        sb.append("From: $from\r\n")
        sb.append("To: $to\r\n")
        sb.append("Call-ID: $callId\r\n")
        sb.append("CSeq: $cseqNumber INFO\r\n")
        sb.append("Content-Type: application/dtmf-relay\r\n")
        sb.append("Content-Length: ${payload.toByteArray().size}\r\n")
        sb.append("\r\n")
        sb.append(payload)
        return sb.toString()
    }

    fun extractDisplayAndUri(header: String): Pair<String, String> {
        // The URI comes from the first bracketed part, or else from the text before the first
        // semicolon. Examples: "\"Front Desk\" <sip:100@h>" gives ("Front Desk", "sip:100@h"), and
        // "sip:300@h;tag=y" gives ("300", "sip:300@h").
        val uri = Regex("<([^>]+)>").find(header)?.groupValues?.get(1)
            ?: header.substringBefore(";").trim()
        // A quoted display name counts only when it starts the trimmed header.
        val displayRegex = Regex("^\"([^\"]+)\"")
        val displayMatch = displayRegex.find(header.trim())?.groupValues?.get(1)
        // Unquoted display names are only taken from the text before an angle-bracketed URI
        val unquotedDisplay = if (displayMatch == null && header.contains("<")) {
            header.substringBefore("<").trim().trim('"').takeIf { it.isNotBlank() }
        } else {
            null
        }
        // The last fallback is the user part of the URI after removing a sip:, sips: or tel:
        // scheme.
        val fallbackName = uri.removePrefix("sip:").removePrefix("sips:").removePrefix("tel:").substringBefore("@")
        val disp = displayMatch?.takeIf { it.isNotBlank() }
            ?: unquotedDisplay
            ?: fallbackName
        return disp to uri
    }

    /**
     * The identity header is chosen in this order: P-Asserted-Identity, then P-Preferred-Identity,
     * then Remote-Party-ID, with From as the fallback. The number comes from that header's URI
     * user part, or from From's when it is blank.
     */
    fun parseCallerIdentityWithPai(msg: ParsedSipMessage): PaiIdentity {
        val paiHeader = msg.header("P-Asserted-Identity")
            ?: msg.header("P-Preferred-Identity")
            ?: msg.header("Remote-Party-ID")
        val chosenHeader = paiHeader ?: msg.from
        val (displayName, chosenUri) = extractDisplayAndUri(chosenHeader)
        val fromUri = extractDisplayAndUri(msg.from).second

        // Also cuts URI parameters after a semicolon, so "tel:1000;phone-context=x" gives "1000".
        val userPart = chosenUri.removePrefix("sip:").removePrefix("sips:").removePrefix("tel:").substringBefore("@").substringBefore(";")
        val fromUserPart = fromUri.removePrefix("sip:").substringBefore("@")
        val finalUser = userPart.ifBlank { fromUserPart }
        
        // The name comes from the identity header when one exists, otherwise from From. It is
        // dropped when blank or equal to the number: "<sip:1000@h>" falls back to display "1000",
        // which equals the number, so callerName is null.
        return PaiIdentity(
            callerName = (if (paiHeader != null) displayName else extractDisplayAndUri(msg.from).first)
                .takeIf { it.isNotBlank() && it != finalUser },
            callerNumber = finalUser,
            uri = chosenUri.ifBlank { fromUri },
            rawPaiHeader = paiHeader
        )
    }

    /**
     * The REFER goes within an existing dialog: toHeaderWithTag and fromHeader must carry the
     * dialog tags, and routeSet decides the Request-URI and Route lines. It asks for
     * message/sipfrag progress reports with Refer-Sub true.
     */
    fun buildRefer(
        targetUri: String,
        referToUri: String,
        fromHeader: String,
        toHeaderWithTag: String,
        referredByUri: String,
        localIp: String,
        localPort: Int,
        transport: String,
        callId: String,
        cseqNumber: Int,
        routeSet: List<String> = emptyList(),
        credentialsHeaderName: String? = null,
        credentials: String? = null
    ): String {
        val branch = "z9hG4bK" + UUID.randomUUID().toString().replace("-", "").take(12)
        val (requestUri, effectiveRoutes) = resolveTargetAndRoutes(targetUri, routeSet)
        val sb = StringBuilder()
        sb.append("REFER $requestUri SIP/2.0\r\n")
        sb.append("Via: SIP/2.0/$transport $localIp:$localPort;rport;branch=$branch\r\n")
        sb.append("Max-Forwards: 70\r\n")
        effectiveRoutes.forEach { sb.append("Route: $it\r\n") }
        sb.append("From: $fromHeader\r\n")
        sb.append("To: $toHeaderWithTag\r\n")
        sb.append("Call-ID: $callId\r\n")
        sb.append("CSeq: $cseqNumber REFER\r\n")
        // Refer-To and Referred-By wrap their URIs in brackets, so both take bare URIs such as the
        // result of buildReplacesReferToUri.
        sb.append("Refer-To: <$referToUri>\r\n")
        sb.append("Referred-By: <$referredByUri>\r\n")
        sb.append("Accept: message/sipfrag\r\n")
        sb.append("Refer-Sub: true\r\n")
        if (credentialsHeaderName != null && credentials != null) {
            sb.append("$credentialsHeaderName: $credentials\r\n")
        }
        sb.append("User-Agent: PulseSIP-Android/1.1\r\n")
        sb.append("Content-Length: 0\r\n")
        sb.append("\r\n")
        return sb.toString()
    }

    /**
     * Reads the first non-blank line of a sipfrag body. Example: "SIP/2.0 200 OK" gives 200, while
     * "SIP/2.0 99 x" or a body without the version token gives null.
     */
    fun parseSipFragStatusCode(body: String): Int? {
        val firstLine = body.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
        val parts = firstLine.split(Regex("\\s+"), limit = 3)
        if (parts.size < 2) return null
        if (!parts[0].equals("SIP/2.0", ignoreCase = true)) return null
        val code = parts[1].toIntOrNull() ?: return null
        return code.takeIf { it in 100..699 }
    }

    /**
     * Builds a mid-dialog INVITE whose SDP is sendonly when isHold is true and sendrecv otherwise.
     * Payload overrides, a session version and the crypto attribute pass through to buildSdp so
     * the new offer can repeat earlier choices.
     */
    fun buildReInviteHold(
        targetUri: String,
        fromHeader: String,
        toHeader: String,
        localIp: String,
        localPort: Int,
        sdpIp: String,
        rtpPort: Int,
        transport: String,
        callId: String,
        cseqNumber: Int,
        isHold: Boolean,
        sipUsername: String = "pulsesip",
        codecs: List<AudioCodec> = AudioCodec.defaultSelection,
        dynamicPayloadTypeOverrides: Map<AudioCodec, Int> = emptyMap(),
        routeSet: List<String> = emptyList(),
        viaBranch: String? = null,
        authHeaderName: String? = null,
        authHeaderValue: String? = null,
        sessionVersion: Long? = null,
        localSdesCrypto: SdesCryptoAttribute? = null
    ): String {
        val branch = viaBranch ?: ("z9hG4bK" + UUID.randomUUID().toString().replace("-", "").take(12))
        val sdp = buildSdp(
            localIp = sdpIp,
            rtpPort = rtpPort,
            isHold = isHold,
            codecs = codecs,
            dynamicPayloadTypeOverrides = dynamicPayloadTypeOverrides,
            sessionVersionOverride = sessionVersion,
            localSdesCrypto = localSdesCrypto
        )
        val (requestUri, effectiveRoutes) = resolveTargetAndRoutes(targetUri, routeSet)
        // A blank username falls back to the default value, so Contact never has an empty user
        // part.
        val safeUsername = sipUsername.ifBlank { "pulsesip" }
        val sb = StringBuilder()
        sb.append("INVITE $requestUri SIP/2.0\r\n")
        sb.append("Via: SIP/2.0/$transport $localIp:$localPort;rport;branch=$branch\r\n")
        sb.append("Max-Forwards: 70\r\n")
        effectiveRoutes.forEach { sb.append("Route: $it\r\n") }
        sb.append("From: $fromHeader\r\n")
        sb.append("To: $toHeader\r\n")
        sb.append("Call-ID: $callId\r\n")
        sb.append("CSeq: $cseqNumber INVITE\r\n")
        sb.append("Contact: <sip:$safeUsername@$localIp:$localPort;transport=${transport.lowercase(Locale.US)}>\r\n")
        if (authHeaderName != null && authHeaderValue != null) {
            sb.append("$authHeaderName: $authHeaderValue\r\n")
        }
        sb.append("User-Agent: PulseSIP-Android/1.1\r\n")
        sb.append("Content-Type: application/sdp\r\n")
        sb.append("Content-Length: ${sdp.toByteArray().size}\r\n")
        sb.append("\r\n")
        sb.append(sdp)
        return sb.toString()
    }

    /**
     * Splits on commas that are outside both quotes and angle brackets, trimming each piece and
     * dropping empty ones. Example: "\"a,b\" <sip:x;lr>, <sip:y,z>" gives two entries.
     */
    private fun splitCommaHeadersOutsideQuotes(value: String): List<String> {
        val out = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false
        var inAngles = false
        value.forEach { ch ->
            when (ch) {
                '"' -> {
                    // Quotes toggle, and brackets are ignored while inside quotes, so a "<" within
                    // a quoted name does not hide later commas.
                    inQuotes = !inQuotes
                    current.append(ch)
                }
                '<' -> {
                    if (!inQuotes) inAngles = true
                    current.append(ch)
                }
                '>' -> {
                    if (!inQuotes) inAngles = false
                    current.append(ch)
                }
                ',' -> if (!inQuotes && !inAngles) {
                    val token = current.toString().trim()
                    if (token.isNotEmpty()) out.add(token)
                    current.setLength(0)
                } else {
                    current.append(ch)
                }
                else -> current.append(ch)
            }
        }
        val tail = current.toString().trim()
        if (tail.isNotEmpty()) out.add(tail)
        return out
    }

    /**
     * Returns the tag value up to a semicolon, whitespace or ">", or null for blank input or no
     * tag. Example: "<sip:u@h>;tag=abc;x=1" gives "abc".
     */
    fun extractTagFromHeader(header: String?): String? {
        if (header.isNullOrBlank()) return null
        return Regex("(?i)(?:^|;)\\s*tag=([^;\\s>]+)")
            .find(header)
            ?.groupValues
            ?.getOrNull(1)
    }

    /**
     * Builds a Refer-To URI carrying a Replaces header for attended transfer. Tags that are null
     * or blank are left out of the Replaces value.
     */
    fun buildReplacesReferToUri(
        targetUri: String,
        callId: String,
        toTag: String?,
        fromTag: String?
    ): String {
        // Surrounding brackets are removed so the result can be wrapped again by buildRefer.
        val uri = targetUri.trim().removePrefix("<").removeSuffix(">")
        val replacesBuilder = StringBuilder()
        replacesBuilder.append(callId)
        if (!toTag.isNullOrBlank()) replacesBuilder.append(";to-tag=").append(toTag)
        if (!fromTag.isNullOrBlank()) replacesBuilder.append(";from-tag=").append(fromTag)
        // URLEncoder form-encodes the Replaces value, so ";" becomes %3B, "=" becomes %3D and "@"
        // becomes %40. Example: Call-ID c1 with tags t and f gives
        // "Replaces=c1%3Bto-tag%3Dt%3Bfrom-tag%3Df".
        val replacesParam = URLEncoder.encode(replacesBuilder.toString(), "UTF-8")
        // When the URI already has a header part after "?", the new header joins it with "&".
        val sep = if (uri.contains('?')) "&" else "?"
        return "$uri${sep}Replaces=$replacesParam"
    }

    /**
     * Returns the Request-URI and the Route lines for an in-dialog request. With no routes, the
     * target is sent directly with no Route lines.
     */
    private fun resolveTargetAndRoutes(
        remoteTargetUri: String,
        routeSet: List<String>
    ): Pair<String, List<String>> {
        if (routeSet.isEmpty()) return remoteTargetUri to emptyList()
        val firstRoute = routeSet.first()
        // Only the first route decides the routing style, through a case-insensitive ";lr"
        // substring; loose routing keeps the target and sends every route.
        val isLooseRoute = firstRoute.contains(";lr", ignoreCase = true)
        if (isLooseRoute) {
            return remoteTargetUri to routeSet
        }

        // Strict routing sends the request to the first route's URI and moves the target,
        // bracketed, to the end. Example: routes [<sip:A>, <sip:B>] with target sip:T give
        // Request-URI sip:A and Route lines <sip:B>, <sip:T>.
        val strictRoutingTarget = extractContactUri(firstRoute).ifBlank { remoteTargetUri }
        val normalizedRemoteUri = if (remoteTargetUri.startsWith("<")) remoteTargetUri else "<$remoteTargetUri>"
        val strictRouteSet = routeSet.drop(1) + normalizedRemoteUri
        return strictRoutingTarget to strictRouteSet
    }
}
