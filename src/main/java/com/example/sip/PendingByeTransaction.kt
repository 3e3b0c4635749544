/*
 * Holds state for one outgoing BYE: fixed dialog and routing fields, plus a CSeq, the request
 * text, an auth header and retry counters that can change. These are volatile so threads see each
 * other's writes.
 */
package com.example.sip

import com.example.domain.model.SipCredentials

class PendingByeTransaction(
    val callId: String,
    val credentials: SipCredentials?,
    val targetUri: String,
    val fromHeader: String,
    val toHeader: String,
    val localIp: String,
    val localPort: Int,
    val transport: String,
    val routeSet: List<String>,
    cseqNumber: Int
) {
    @Volatile
    var cseqNumber: Int = cseqNumber

    @Volatile
    var request: String = ""

    @Volatile
    var authHeaderName: String? = null

    @Volatile
    var authHeaderValue: String? = null

    @Volatile
    var authRetries: Int = 0

    @Volatile
    var glareRetries: Int = 0

    @Volatile
    var completed: Boolean = false
}
