/*
 * Holds state for one outgoing REFER: the Refer-To and Referred-By values, dialog routing and an
 * optional companion Call-ID. Unlike the BYE form, credentials are required, and the CSeq and auth
 * fields are mutable and volatile.
 */
package com.example.sip

import com.example.domain.model.SipCredentials

class PendingReferTransaction(
    val callId: String,
    val destination: String,
    val referToUri: String,
    val credentials: SipCredentials,
    val targetUri: String,
    val fromHeader: String,
    val toHeader: String,
    val referredByUri: String,
    val localIp: String,
    val localPort: Int,
    val transport: String,
    val routeSet: List<String>,
    cseqNumber: Int,
    val companionCallIdToHangup: String? = null
) {
    @Volatile
    var cseqNumber: Int = cseqNumber

    @Volatile
    var authHeaderName: String? = null

    @Volatile
    var authHeaderValue: String? = null

    @Volatile
    var authRetries: Int = 0
}
