/*
 * Builds and starts a blind transfer. The destination is turned into a SIP Refer-To URI, and a
 * PendingReferTransaction captures the primary dialog's headers, route set and next CSeq and
 * becomes the engine's pending REFER. The status update and a 30-second timer leading to
 * transferTimeoutFlow are set up before the REFER is sent, so early responses and NOTIFYs find the
 * stored transaction.
 */
package com.example.sip

import com.example.domain.model.ActiveCallSession
import com.example.domain.model.SipCredentials
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Call transfer: builds a SIP REFER request whose Refer-To targets the transferee,
 * updates the transfer status, arms the REFER timeout and sends the request.
 */
internal fun SipEngine.transferCallSteps(
    credentials: SipCredentials,
    cleaned: String,
    call: ActiveCallSession
) {
    // Domain used for bare numbers: the account domain, else the connected signalling peer.
    val domain = credentials.sipDomain.takeIf { it.isNotBlank() } ?: activeDomain
    // Examples: '1002' becomes 'sip:1002@<domain>', 'bob@pbx' becomes 'sip:bob@pbx', and a 'sip:'
    // URI is kept as is.
    val referToUri = if (cleaned.startsWith("sip:", ignoreCase = true)) cleaned else {
        if (cleaned.contains("@")) "sip:$cleaned" else "sip:$cleaned@$domain"
    }
    // The CSeq is pre-incremented on the shared dialog counter, and also() stores the transaction
    // as pending before anything is sent.
    val pending = PendingReferTransaction(
        callId = call.callId,
        destination = cleaned,
        referToUri = referToUri,
        credentials = credentials,
        targetUri = activeRemoteContact.takeIf { it.isNotBlank() } ?: call.remoteUri,
        fromHeader = activeDialogFrom,
        toHeader = activeDialogTo,
        referredByUri = credentials.sipUri().takeIf { it.isNotBlank() } ?: "sip:local@$domain",
        localIp = natMappedIp ?: localIp,
        localPort = natMappedPort ?: localPort,
        transport = activeTransport.name,
        routeSet = activeRouteSet.toList(),
        cseqNumber = ++activeDialogCseq
    ).also { pendingReferTransaction = it }
    updateTransferStatus(call.callId, "Transfer request sent to $cleaned...")
    _callEvents.tryEmit("Transfer request sent to $cleaned.")
    referTimeoutJob?.cancel()
    // 30-second guard; finishReferFailure and the NOTIFY success path cancel it.
    referTimeoutJob = scope.launch {
        delay(30_000)
        transferTimeoutFlow(pending)
    }
    // Sent last, once the transaction and the timer exist.
    sendRawSip(buildReferPacket(pending))
}
