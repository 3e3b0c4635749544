package com.example.sip

import com.example.diagnostics.DiagnosticCategory
import com.example.diagnostics.DiagnosticLogger
import com.example.diagnostics.DiagnosticSnapshot
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.CallStateMachine
import com.example.domain.model.SipCredentials
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SipEngine(
    private val diagnosticLogger: DiagnosticLogger
) {
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val rtpAudioEngine = RtpAudioEngine(diagnosticLogger)

    private val callStateMachine = CallStateMachine()

    private val _activeCall = MutableStateFlow<ActiveCallSession?>(null)

    /**
     * With no replay, events emitted while nothing collects are lost. With collectors present,
     * tryEmit fails once 5 events are buffered.
     */
    private val _callEvents = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 5)

    /**
     * Keyed by the CSeq of the outstanding re-INVITE, which changes on every auth retry.
     */
    private val pendingHoldReInvites = ConcurrentHashMap<Int, PendingHoldReInvite>()

    private var localIp = "0.0.0.0"
    private var localPort = 5060

    private fun statusSummaryCopy(statusSummary: String, it: DiagnosticSnapshot): DiagnosticSnapshot {
        return it.copy(statusSummary = statusSummary)
    }

    private fun sdpTargetCopy(target: SdpMediaTarget?, it: DiagnosticSnapshot): DiagnosticSnapshot {
        // Produces "ip:port (codec label)", or "Missing SDP" when no target was parsed.
        return it.copy(
            sdpTarget = target?.let {
                "${it.remoteIp}:${it.remoteRtpPort} (${it.negotiatedCodecLabel})"
            } ?: "Missing SDP"
        )
    }

    private var activeDialogCallId: String? = null
    private var activeDialogTo: String? = null
    private var activeRemoteContact: String? = null
    private var activeRouteSet: List<String>? = null
    private var activeRemoteIp: String? = null
    private var activeRemoteRtpPort: Int = 0

    @Volatile
    private var secondaryHeldSlot: SipDialogSlot? = null

    @Volatile
    private var pendingReferTransaction: PendingReferTransaction? = null
    private var referTimeoutJob: Job? = null

    private fun handleHoldReInviteResponse(
        msg: ParsedSipMessage,
        code: Int,
        cseqNumber: Int,
        pending: PendingHoldReInvite,
        credentials: SipCredentials
    ) {
        when {
            // Provisional responses leave the entry in place while waiting for a final response.
            code in 100..199 -> {
                // 100 Trying / 180 Ringing - ignore during hold transition
            }
            code == 401 || code == 407 -> {
                // ACK challenge (RFC 3261 Compliance: re-INVITE failures must be ACKed)
                val ackPacket = SipMessageParser.buildAck(
                    requestUri = pending.targetUri,
                    fromHeader = pending.fromHeader,
                    toHeaderWithTag = msg.to.takeIf { it.isNotBlank() } ?: pending.toHeader,
                    localIp = pending.localIp,
                    localPort = pending.localPort,
                    transport = pending.transport,
                    callId = pending.callId,
                    cseqNumber = cseqNumber,
                    branchOverride = pending.viaBranch,
                    routeSet = pending.routeSet
                )
                sendRawSip(ackPacket)

                // Removes the entry only while it still maps to this same object, so a slot that
                // already holds a newer transaction is kept. A retry puts the entry back under its
                // new CSeq further down.
                pendingHoldReInvites.remove(cseqNumber, pending)
                // Gives up after two authenticated retries. The entry is already removed and
                // ACKed, and the call itself is left up.
                if (pending.authRetries >= 2) {
                    diagnosticLogger.log(
                        DiagnosticCategory.ERROR,
                        "Hold/Unhold re-INVITE auth failed",
                        "SIP $code (keeping call alive)"
                    )
                    return
                }

                // An unreadable challenge ends the attempt without a retry, because the entry was
                // already removed above.
                val challenge = SipMessageParser.parseDigestChallenge(msg) ?: return
                val requestUri = SipMessageParser.resolveRequestUri(pending.targetUri, pending.routeSet)
                val authCreds = pending.credentials ?: credentials
                val authValue = SipMessageParser.buildDigestHeaderValue(
                    sipUsername = authCreds.effectiveAuthId(),
                    sipPassword = authCreds.sipPassword,
                    method = "INVITE",
                    requestUri = requestUri,
                    challenge = challenge
                )
                val headerName = if (challenge.isProxy) "Proxy-Authorization" else "Authorization"

                // An auth retry is a new transaction, so it needs a fresh CSeq and Via branch. The
                // pending entry is changed in place and re-keyed under retryCseq, because the next
                // response will carry that number.
                val retryCseq = nextDialogCseq()
                // Branch values start with the RFC 3261 magic cookie, followed here by 12 hex
                // characters from a random UUID.
                val retryBranch = "z9hG4bK${UUID.randomUUID().toString().replace("-", "").take(12)}"

                pending.authRetries++
                pending.cseqNumber = retryCseq
                pending.viaBranch = retryBranch
                pendingHoldReInvites[retryCseq] = pending

                // The SDP session version rises with each retry. With sessionVersion 7, the first
                // retry sends 8 and the second sends 9, since authRetries was already incremented
                // above.
                val retryPacket = SipMessageParser.buildReInviteHold(
                    requestUri = pending.targetUri,
                    fromHeader = pending.fromHeader,
                    toHeaderWithTag = pending.toHeader,
                    localIp = pending.localIp,
                    localPort = pending.localPort,
                    targetMediaIp = pending.sdpIp,
                    targetMediaPort = pending.rtpPort,
                    transport = pending.transport,
                    callId = pending.callId,
                    cseqNumber = retryCseq,
                    isOnHold = pending.isHold,
                    senderUsername = authCreds.sipUsername,
                    codecs = pending.codecs,
                    dynamicPayloadTypeOverrides = pending.dynamicPayloadTypeOverrides,
                    routeSet = pending.routeSet,
                    branchOverride = retryBranch,
                    credentials = authValue,
                    credentialsHeaderName = headerName,
                    sessionVersion = pending.sessionVersion + pending.authRetries,
                    localSdesCrypto = pending.localSdesCrypto
                )
                sendRawSip(retryPacket)
            }
            code in 200..299 -> {
                // 200 OK: Successfully re-negotiated SDP Hold parameters!
                pendingHoldReInvites.remove(cseqNumber, pending)
                // Dialog state is only updated when the response belongs to the currently active
                // dialog.
                if (msg.to.isNotBlank()) {
                    if (pending.callId == activeDialogCallId) {
                        activeDialogTo = msg.to
                    }
                }
                val parsedContact = SipMessageParser.extractContactUri(msg.contact)
                if (parsedContact.isNotBlank() && pending.callId == activeDialogCallId) {
                    activeRemoteContact = parsedContact
                }
                if (msg.recordRouteHeaders.isNotEmpty() && pending.callId == activeDialogCallId) {
                    // Record-Route headers are reversed to build the route set seen from this side
                    // of the dialog.
                    activeRouteSet = msg.recordRouteHeaders.reversed()
                }

                // Send ACK to complete RFC 3261 handshake transaction!
                val activeCreds = pending.credentials ?: credentials
                // Falls back to a fixed user part when the credentials have no username.
                val ackUsername = activeCreds.sipUsername.takeIf { it.isNotBlank() } ?: "pulsesip"
                // The ACK for a 2xx is its own transaction. It goes to the remote Contact when one
                // was parsed, otherwise to the original target. It takes no branchOverride, unlike
                // the ACKs for error responses, which reuse the INVITE's branch.
                val ackRequestUri = parsedContact.takeIf { it.isNotBlank() } ?: pending.targetUri
                val ackPacket = SipMessageParser.buildAck(
                    requestUri = ackRequestUri,
                    fromHeader = pending.fromHeader,
                    toHeaderWithTag = msg.to.takeIf { it.isNotBlank() } ?: pending.toHeader,
                    localIp = pending.localIp,
                    localPort = pending.localPort,
                    transport = pending.transport,
                    callId = pending.callId,
                    cseqNumber = cseqNumber,
                    routeSet = activeRouteSet,
                    contactUri = "<sip:$ackUsername@${pending.localIp}:${pending.localPort};transport=${pending.transport.lowercase(Locale.US)}>"
                )
                sendRawSip(ackPacket)

                // Parse remote RTP target and redirect RTP audio if it was a hand-over re-INVITE
                if (pending.isHandoverReInvite && pending.callId == activeDialogCallId) {
                    SipMessageParser.parseSdpMediaTarget(msg.body, effectiveCodecList())?.let { target ->
                        activeRemoteIp = target.remoteIp
                        activeRemoteRtpPort = target.remoteRtpPort
                        rtpAudioEngine.updateRemoteTarget(target.remoteIp, target.remoteRtpPort)
                    }
                    // The handover flag is cleared even if the answer had no parsable SDP target.
                    _activeCall.value = callStateMachine.updateSession { it.copy(isHandoverInProgress = false) }
                        .sessionOrNull
                    diagnosticLogger.log(
                        category = DiagnosticCategory.NETWORK,
                        title = "Handover re-INVITE confirmed by PBX",
                        message = "Call-ID=${pending.callId.take(12)}"
                    )
                } else {
                    diagnosticLogger.log(
                        category = DiagnosticCategory.SIP,
                        title = if (pending.isHold) "Call Hold confirmed by PBX" else "Call Unhold confirmed by PBX",
                        message = "Call-ID=${pending.callId.take(12)} CSeq=$cseqNumber"
                    )
                }
            }
            else -> {
                pendingHoldReInvites.remove(cseqNumber, pending)
                // ACK error response to avoid complete drop (RFC 3261 Compliance)
                val ackPacket = SipMessageParser.buildAck(
                    requestUri = pending.targetUri,
                    fromHeader = pending.fromHeader,
                    toHeaderWithTag = msg.to.takeIf { it.isNotBlank() } ?: pending.toHeader,
                    localIp = pending.localIp,
                    localPort = pending.localPort,
                    transport = pending.transport,
                    callId = pending.callId,
                    cseqNumber = cseqNumber,
                    branchOverride = pending.viaBranch,
                    routeSet = pending.routeSet
                )
                sendRawSip(ackPacket)
                diagnosticLogger.log(
                    category = DiagnosticCategory.ERROR,
                    title = "Hold/Unhold re-INVITE rejected ($code)",
                    message = "Preserving dialog state without dropping call"
                )
            }
        }
    }

    private suspend fun handleReferResponse(
        msg: ParsedSipMessage,
        code: Int,
        cseqNumber: Int?
    ) {
        val transaction = pendingReferTransaction ?: return
        // Only a response carrying the current Call-ID and CSeq counts. Answers to an earlier
        // attempt that an auth retry replaced are ignored.
        if (msg.callId != transaction.callId || cseqNumber != transaction.cseqNumber) return
        when {
            code == 401 || code == 407 -> {
                if (transaction.authRetries >= 2) {
                    finishReferFailure(transaction, "PBX authentication rejected transfer ($code).")
                    return
                }
                val challenge = SipMessageParser.parseDigestChallenge(msg)
                if (challenge == null) {
                    finishReferFailure(transaction, "PBX sent an unreadable transfer authentication challenge.")
                    return
                }
                val requestUri = SipMessageParser.resolveRequestUri(
                    requestUri = transaction.targetUri,
                    routeSet = transaction.routeSet
                )
                transaction.authRetries++
                transaction.cseqNumber = nextDialogCseq()
                transaction.authHeaderName = if (challenge.isProxy) "Proxy-Authorization" else "Authorization"
                transaction.authHeaderValue = SipMessageParser.buildDigestHeaderValue(
                    sipUsername = transaction.credentials.effectiveAuthId(),
                    sipPassword = transaction.credentials.sipPassword,
                    method = "REFER",
                    requestUri = requestUri,
                    challenge = challenge
                )
                val retryPacket = buildReferPacket(transaction)
                sendRawSip(retryPacket)
                updateTransferStatus(transaction.callId, "Authenticating transfer with PBX...")
            }

            // A 2xx only means the PBX accepted the REFER. The outcome arrives later through
            // NOTIFY sipfrag bodies.
            code in 200..299 -> {
                updateTransferStatus(transaction.callId, "PBX accepted transfer; waiting for the destination result...")
            }

            // 401 and 407 are handled above, and 1xx responses fall through with no action.
            code >= 300 -> {
                finishReferFailure(transaction, "Transfer rejected by PBX ($code ${msg.statusReason.orEmpty()}).")
            }
        }
    }

    // Handles NOTIFYs of the refer event package, whose sipfrag body reports the transfer progress.
    private fun handleReferNotify(msg: ParsedSipMessage) {
        // Parameters are stripped before comparing, so "refer;id=3" matches.
        if (!msg.header("Event").orEmpty().substringBefore(";").trim().equals("refer", ignoreCase = true)) return
        val transaction = pendingReferTransaction ?: return
        if (msg.callId != transaction.callId) return
        // A NOTIFY whose body has no readable status line is ignored.
        val status = SipMessageParser.parseSipFragStatusCode(msg.body) ?: return
        when (status) {
            in 100..199 -> updateTransferStatus(transaction.callId, "Transfer is ringing at the destination...")
            in 200..299 -> {
                // The transaction and its timeout are cleared before the hangup is launched, so
                // later NOTIFYs or a timeout find nothing to act on.
                referTimeoutJob?.cancel()
                referTimeoutJob = null
                pendingReferTransaction = null
                // The held slot and active session are captured now, because both can change
                // before the launched coroutine runs.
                val heldSlot = secondaryHeldSlot
                val currentSession = _activeCall.value
                scope.launch {
                    if (currentSession?.callId == transaction.callId) {
                        hangupSession(transaction.callId)
                    } else if (heldSlot != null && heldSlot.callId == transaction.callId) {
                        hangupSecondary(heldSlot, localResumeHeldLine = false)
                        secondaryHeldSlot = null
                    }
                }
                _callEvents.tryEmit("Transferred to ${transaction.destination}.")
            }

            else -> finishReferFailure(transaction, "Transfer failed at the destination (SIP $status).")
        }
    }

    private fun finishReferFailure(transaction: PendingReferTransaction, message: String) {
        // This is an identity check. A late failure for a transaction that has already finished or
        // been replaced leaves the current one untouched.
        if (pendingReferTransaction !== transaction) return
        pendingReferTransaction = null
        referTimeoutJob?.cancel()
        referTimeoutJob = null
        updateTransferStatus(transaction.callId, message)
        _callEvents.tryEmit(message)
    }

    private fun updateTransferStatus(callId: String, status: String) {
        // Status is only written when the active call is the transfer's dialog. A transfer of a
        // held line updates nothing here.
        if (_activeCall.value?.callId != callId) return
        _activeCall.value = callStateMachine.updateSession { 
            it.copy(transferStatus = status)
        }.sessionOrNull
    }

    private fun buildReferPacket(transaction: PendingReferTransaction): String {
        return SipMessageParser.buildRefer(
            requestUri = transaction.targetUri,
            referToUri = transaction.referToUri,
            fromHeader = transaction.fromHeader,
            toHeaderWithTag = transaction.toHeader,
            referredByUri = transaction.referredByUri,
            localIp = transaction.localIp,
            localPort = transaction.localPort,
            transport = transaction.transport,
            callId = transaction.callId,
            cseqNumber = transaction.cseqNumber,
            routeSet = transaction.routeSet,
            credentialsHeaderName = transaction.authHeaderName,
            credentials = transaction.authHeaderValue
        )
    }

}
