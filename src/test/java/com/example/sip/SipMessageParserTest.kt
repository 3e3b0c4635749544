/*
 * Tests SipMessageParser and the registration timing functions on hand-written SIP and SDP text.
 * It covers digest challenges and their answers, and the NAT mapping read from Via and Contact. It
 * also covers SDP codec negotiation with and without SRTP crypto, message-summary bodies, request
 * parsing with compact headers, and strict and loose routing. The helpers wrap headers in a 401
 * response and recompute the MD5 digests on their own, so the expected values are derived from the
 * inputs rather than copied.
 */
package com.example.sip

import com.example.domain.model.AudioCodec
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SipMessageParserTest {

    /**
     * Each header line ends in CRLF, then a blank line and the body follow; the !! means every
     * test response must parse.
     */
    private fun response(vararg headers: String, body: String = "") =
        SipMessageParser.parse("SIP/2.0 401 Unauthorized\r\n" + headers.joinToString("") { "$it\r\n" } + "\r\n" + body)!!

    /**
     * Lowercase two-digit hex of each MD5 byte, over the string's UTF-8 bytes.
     */
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Captures a parameter's value, quoted or bare, up to the next quote or comma; the !! fails
     * the test if the parameter is absent.
     */
    private fun param(header: String, name: String) = Regex("""$name="?([^",]+)"?""").find(header)!!.groupValues[1]

    @Test
    fun digestChallengeIsParsedAndAnsweredPerRfc2617() {
        val proxy = response(
            "WWW-Authenticate: Digest realm=\"www\", nonce=\"n0\"",
            "Proxy-Authenticate: Digest realm=\"pbx.local\", nonce=abc123, qop=\"auth,auth-int\", opaque=\"op\""
        )
        // Both challenge headers are present; the Proxy-Authenticate one is taken, and the result
        // has isProxy true.
        val challenge = SipMessageParser.parseDigestChallenge(proxy)!!
        // Proxy-Authenticate wins, unquoted values are read to the comma.
        assertEquals(DigestChallenge("pbx.local", "abc123", "auth,auth-int", "op", isProxy = true), challenge)

        val header = SipMessageParser.buildDigestHeaderValue("1001", "secret", "REGISTER", "sip:pbx.local", challenge)
        // HA1 is MD5 of user:realm:password and HA2 is MD5 of method:uri, here
        // REGISTER:sip:pbx.local.
        val ha1 = md5("1001:pbx.local:secret")
        val ha2 = md5("REGISTER:sip:pbx.local")
        // The client nonce is chosen by the builder, so it is read back from the header instead of
        // being fixed.
        val cnonce = param(header, "cnonce")
        // The offered qop is "auth,auth-int" and auth is chosen, so the response is MD5 of
        // HA1:nonce:00000001:cnonce:auth:HA2, with nonce count 1 for the first use.
        assertEquals(md5("$ha1:abc123:00000001:$cnonce:auth:$ha2"), param(header, "response"))
        assertTrue(header.contains("qop=auth, nc=00000001") && header.contains("opaque=\"op\""))

        // Without qop the older three-part response is used.
        val plain = SipMessageParser.buildDigestHeaderValue("1001", "secret", "INVITE", "sip:2000@pbx.local", DigestChallenge("r", "n", null, null, false))
        // With qop null, the response is MD5 of HA1:nonce:HA2, with no count or client nonce.
        assertEquals(md5("${md5("1001:r:secret")}:n:${md5("INVITE:sip:2000@pbx.local")}"), param(plain, "response"))

        // No nonce, or a non-digest scheme, is no usable challenge.
        assertNull(SipMessageParser.parseDigestChallenge(response("WWW-Authenticate: Digest realm=\"r\"")))
        assertNull(SipMessageParser.parseDigestChallenge(response("WWW-Authenticate: Basic realm=\"r\"")))
    }

    @Test
    fun viaReceivedAndRportGiveTheNatMapping() {
        // received gives the public address and rport the public port, read from the single Via.
        val via = response("Via: SIP/2.0/UDP 10.0.0.5:5060;rport=40123;received=203.0.113.7;branch=z9hG4bKx")
        assertEquals(ViaNatReflection("203.0.113.7", 40123), SipMessageParser.parseViaNatReflection(via))

        // Only the top Via counts; a gap is filled from a Contact received parameter.
        val contact = response(
            "Via: SIP/2.0/UDP 10.0.0.5:5060;rport;branch=z9hG4bKy",
            "Via: SIP/2.0/UDP 10.9.9.9;received=198.51.100.1;rport=1",
            "Contact: <sip:1001@10.0.0.5:5060;received=\"sip:198.51.100.2:5070\">"
        )
        // The top Via has a bare rport and no received, so both the address and the port come from
        // the Contact's received URI; the second Via's values are ignored.
        assertEquals(ViaNatReflection("198.51.100.2", 5070), SipMessageParser.parseViaNatReflection(contact))

        // A bare rport with no received and no Contact gives no mapping at all.
        assertNull(SipMessageParser.parseViaNatReflection(response("Via: SIP/2.0/UDP 10.0.0.5:5060;rport;branch=z9hG4bKz")))
    }

    @Test
    fun sdpAnswerNegotiatesTheFirstOfferedCodecWeAccept() {
        val offer = """
            v=0
            o=- 1 1 IN IP4 192.0.2.1
            c=IN IP4 192.0.2.1
            t=0 0
            m=audio 4000 RTP/AVP 111 8 0 100
            c=IN IP4 192.0.2.50
            a=rtpmap:111 opus/48000/2
            a=rtpmap:8 PCMA/8000
            a=rtpmap:100 telephone-event/8000
        """.trimIndent()
        // The offer's payloads are tried in m-line order against the local list: 111 maps to opus,
        // which is not in the list, and 8 maps to PCMA, which is, so PCMA wins.
        val target = SipMessageParser.parseSdpMediaTarget(offer, listOf(AudioCodec.PCMU, AudioCodec.PCMA))!!
        // The media-level address wins over the session one; opus is skipped as not preferred.
        assertEquals("192.0.2.50", target.remoteIp)
        assertEquals(4000, target.remoteRtpPort)
        assertEquals(AudioCodec.PCMA, target.negotiatedCodec)
        assertEquals(8, target.negotiatedPayloadType)
        // The telephone-event payload type is read from its rtpmap apart from the chosen codec.
        assertEquals(100, target.telephoneEventPt)
        // The RTP/AVP profile means plain RTP, so no SAVP flag and no crypto attribute.
        assertFalse(target.isSavp)
        assertNull(target.remoteSdesCrypto)

        // A dynamic payload number the remote chose for a codec is kept.
        val opus = SipMessageParser.parseSdpMediaTarget(offer, listOf(AudioCodec.OPUS))!!
        // The offer's own payload number 111 is kept for opus.
        assertEquals(AudioCodec.OPUS to 111, opus.negotiatedCodec to opus.negotiatedPayloadType)

        // A rejected stream (port 0) gives no target.
        assertNull(SipMessageParser.parseSdpMediaTarget(offer.replace("m=audio 4000", "m=audio 0")))
    }

    @Test
    fun srtpOfferCarriesItsCryptoLineThroughTheAnswer() {
        val local = SdesCryptoAttribute.generate(1)
        val sdp = SipMessageParser.buildSdp("192.0.2.9", 5004, isHold = true, codecs = listOf(AudioCodec.PCMU), localSdesCrypto = local)
        // Passing a crypto attribute makes the profile RTP/SAVP, with PCMU's payload 0 followed by
        // 101.
        assertTrue(sdp.contains("m=audio 5004 RTP/SAVP 0 101\r\n"))
        assertTrue(sdp.contains(local.toSdpAttributeLine() + "\r\n"))
        // isHold true makes the direction sendonly.
        assertTrue(sdp.contains("a=sendonly"))

        // Parsing the built SDP back must return the same address, port, SAVP profile and crypto
        // attribute.
        val parsed = SipMessageParser.parseSdpMediaTarget(sdp, listOf(AudioCodec.PCMU))!!
        assertTrue(parsed.isSavp)
        assertEquals(local, parsed.remoteSdesCrypto)
        assertEquals("192.0.2.9" to 5004, parsed.remoteIp to parsed.remoteRtpPort)
    }

    @Test
    fun messageSummaryBodyGivesWaitingFlagAndCounts() {
        val summary = SipMessageParser.parseMessageSummary("Messages-Waiting: yes\r\nMessage-Account: sip:*97@pbx\r\nVoice-Message: 2/8 (0/1)\r\n")
        // "2/8" gives 2 new and 8 old voice messages; the parenthesised pair does not appear in
        // the result.
        assertEquals(MessageSummary(messagesWaiting = true, newVoiceMessages = 2, oldVoiceMessages = 8), summary)
        // An explicit "no" wins over the counts; counts alone decide otherwise.
        assertEquals(false, SipMessageParser.parseMessageSummary("Messages-Waiting: no\r\nVoice-Message: 3/0\r\n")!!.messagesWaiting)
        assertEquals(true, SipMessageParser.parseMessageSummary("Voice-Message: 1/0\r\n")!!.messagesWaiting)
        // A body with neither Messages-Waiting nor Voice-Message gives null.
        assertNull(SipMessageParser.parseMessageSummary("Subscription-State: active\r\n"))
    }

    @Test
    fun requestsAreParsedWithCompactHeadersAndRoutedStrictOrLoose() {
        // i, f, t and l are SIP's compact forms of Call-ID, From, To and Content-Length.
        val notify = SipMessageParser.parse(
            "NOTIFY sip:1001@10.0.0.5 SIP/2.0\r\ni: call-1\r\nf: <sip:pbx>;tag=a\r\nt: <sip:1001@pbx>\r\n" +
                "Record-Route: <sip:p1;lr>, <sip:p2;lr>\r\nCSeq: 7 NOTIFY\r\nl: 5\r\n\r\nhello"
        )!!
        assertTrue(notify.isRequest)
        assertEquals("NOTIFY" to "call-1", notify.method to notify.callId)
        // One Record-Route line with two comma-separated entries is split into a list of two.
        assertEquals(listOf("<sip:p1;lr>", "<sip:p2;lr>"), notify.recordRouteHeaders)
        // The body is the 5 bytes that Content-Length l announces.
        assertEquals("hello", notify.body)
        val status = SipMessageParser.parse("SIP/2.0 486 Busy Here\r\nCSeq: 2 INVITE\r\n\r\n")!!
        assertEquals(486 to "Busy Here", status.statusCode to status.statusReason)

        // Loose routing keeps the remote target; strict routing sends to the first route.
        assertEquals("sip:b@host", SipMessageParser.resolveRequestUri("sip:b@host", listOf("<sip:p1;lr>")))
        // The first route lacks lr, so it becomes the request URI. The rest of the route set
        // follows it, and the remote target is appended as the last Route.
        val bye = SipMessageParser.buildBye("sip:b@host", "<sip:a>;tag=1", "<sip:b>;tag=2", "10.0.0.5", 5060, "UDP", "c", 3, listOf("<sip:p1>", "<sip:p2;lr>"))
        assertTrue(bye.startsWith("BYE sip:p1 SIP/2.0\r\n"))
        assertTrue(bye.contains("Route: <sip:p2;lr>\r\nRoute: <sip:b@host>\r\n"))
    }

    @Test
    fun registerAnswerExpiryAndRefreshTiming() {
        // The Contact expires parameter wins over Expires; nothing usable means 300 s.
        assertEquals(120, parseRegistrationExpirySeconds("3600", "<sip:1001@10.0.0.5>;expires=120"))
        // Surrounding spaces in Expires are trimmed, and a Contact without an expires parameter
        // leaves Expires in force.
        assertEquals(60, parseRegistrationExpirySeconds(" 60 ", "<sip:1001@10.0.0.5>"))
        // "soon" is not a number and there is no Contact, so the result is 300.
        assertEquals(300, parseRegistrationExpirySeconds("soon", null))
        // Three heartbeats clamped to 45..180 s, and never later than two thirds of the expiry.
        assertEquals(40L, registrationRefreshDelaySec(20, 60))
        // Three heartbeats of 5 s is 15, raised to the 45 s floor.
        assertEquals(45L, registrationRefreshDelaySec(5, 3600))
        // Three heartbeats of 120 s is 360, capped at 180.
        assertEquals(180L, registrationRefreshDelaySec(120, 3600))
        // With zero expiry, two thirds is 0, and the delay is floored at 1 s.
        assertEquals(1L, registrationRefreshDelaySec(30, 0))
    }
}
