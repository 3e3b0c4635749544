package com.example.sip

import com.example.domain.model.ActiveCallSession
import com.example.domain.model.SipCredentials
import kotlinx.coroutines.launch

/**
 * Attended transfer: a REFER on the held leg's dialog whose Refer-To names the consultation leg
 * with a Replaces header, so the held party takes over the consultation call. The NOTIFY result
 * then ends both local legs (see referNotifyFlow).
 */
internal object WarmTransferCoordinator {
    fun runWarmTransfer(
        baseCredentials: SipCredentials,
        engine: SipEngine,
        primarySession: ActiveCallSession,
        consultative: SipDialogSlot
    ) {
        // The Replaces tags are seen from the consultation party: its tag is in our To header.
        val referToUri = SipMessageParser.buildReplacesReferToUri(
            targetUri = engine.activeRemoteContact.ifBlank { primarySession.remoteUri },
            callId = primarySession.callId,
            toTag = SipMessageParser.extractTagFromHeader(engine.activeDialogTo),
            fromTag = SipMessageParser.extractTagFromHeader(engine.activeDialogFrom)
        )
        consultative.dialogCseq++
        val pending = PendingReferTransaction(
            callId = consultative.session.callId,
            destination = primarySession.remoteDisplayName,
            referToUri = referToUri,
            credentials = baseCredentials,
            targetUri = consultative.remoteContact.ifBlank { consultative.session.remoteUri },
            fromHeader = consultative.dialogFrom,
            toHeader = consultative.dialogTo,
            referredByUri = baseCredentials.sipUri(),
            localIp = engine.natMappedIp ?: engine.localIp,
            localPort = engine.natMappedPort ?: engine.localPort,
            transport = engine.activeTransport.name,
            routeSet = consultative.routeSet.toList(),
            cseqNumber = consultative.dialogCseq,
            companionCallIdToHangup = primarySession.callId
        )
        engine.pendingReferTransaction = pending
        engine._callEvents.tryEmit("Warm transfer sent to ${primarySession.remoteDisplayName}.")
        engine.referTimeoutJob?.cancel()
        engine.referTimeoutJob = engine.scope.launch { engine.transferTimeoutFlow(pending) }
        engine.sendRawSip(engine.buildReferPacket(pending))
    }
}
