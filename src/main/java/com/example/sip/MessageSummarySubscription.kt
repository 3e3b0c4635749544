package com.example.sip

import com.example.domain.model.SipCredentials

/**
 * callId and fromTag never change, other fields can.
 */
internal data class MessageSummarySubscription(
    val credentials: SipCredentials,
    val callId: String,
    val fromTag: String,
    var requestTarget: String,
    var toHeader: String,
    var routeSet: List<String>,
    var cseq: Int = 0,
    var authRetries: Int = 0
)
