/*
 * Describes one hold or resume re-INVITE in flight, with the SDP inputs, route set and codec
 * choices needed to build it. The CSeq, Via branch and auth retry count stay mutable and volatile,
 * so a resend can replace them and other threads still see the new values.
 */
package com.example.sip

import com.example.domain.model.AudioCodec
import com.example.domain.model.SipCredentials

class PendingHoldReInvite(
    val callId: String,
    val isHold: Boolean,
    val credentials: SipCredentials?,
    val targetUri: String,
    val fromHeader: String,
    val toHeader: String,
    val localIp: String,
    val localPort: Int,
    val sdpIp: String,
    val rtpPort: Int,
    val transport: String,
    val routeSet: List<String>,
    val codecs: List<AudioCodec>,
    val dynamicPayloadTypeOverrides: Map<AudioCodec, Int>,
    val sessionVersion: Long,
    cseqNumber: Int,
    viaBranch: String,
    authRetries: Int = 0,
    val localSdesCrypto: SdesCryptoAttribute? = null,
    val isHandoverReInvite: Boolean = false
) {
    @Volatile
    var cseqNumber: Int = cseqNumber

    @Volatile
    var viaBranch: String = viaBranch

    @Volatile
    var authRetries: Int = authRetries
}
