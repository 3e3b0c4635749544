package com.example.sip

import com.example.diagnostics.DiagnosticCategory
import com.example.diagnostics.DiagnosticLogger
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.CallLifecycleState
import com.example.domain.model.CallStatus
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipTransport
import com.example.security.SipCredentialVault
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SipEngine(
    private val vault: SipCredentialVault,
    private val diagnosticLogger: DiagnosticLogger,
    private val scope: CoroutineScope
) {

    companion object

    private val _activeCall = MutableStateFlow<ActiveCallSession?>(null)

    private var activeCallCredentials: SipCredentials? = null

    private var ringTimeoutJob: Job? = null

    private var activeTransport: SipTransport = SipTransport.UDP

    private var localIp: String = "0.0.0.0"

    private var localPort: Int = 5060

    // Dialog/INVITE transaction identity
    private var activeDialogFrom: String = ""

    private var activeDialogTo: String = ""

    private var activeInviteCseq: Int = 0

    private var activeInviteBranch: String = ""

    private var currentInviteRequest: ParsedSipMessage? = null

    private var activeRemoteContact: String = ""

    private var activeRouteSet: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())

    private val pendingByeTransactions =
        ConcurrentHashMap<String, PendingByeTransaction>()

    // Pending hold re-INVITE transactions
    private val pendingHoldReInvites =
        ConcurrentHashMap<Int, PendingHoldReInvite>()

    private var natMappedIp: String? = null

    private var natMappedPort: Int? = null

    // ==========================================
    // ACTIVE CALL ENGINE COMMANDS
    // ==========================================

    fun declineIncomingCall() {
        ringTimeoutJob?.cancel()
        scope.launch {
            val current = _activeCall.value ?: return@launch
            // Repeated decline or hangup requests find ENDING or ENDED and do nothing, so no
            // second response or BYE is sent.
            if (current.state == CallLifecycleState.ENDING || current.state == CallLifecycleState.ENDED) return@launch

            _activeCall.value = current.copy(state = CallLifecycleState.ENDING, statusMessage = "Declining...")
            val invite = currentInviteRequest
            val creds = activeCallCredentials
            // Without the stored INVITE or credentials, no 603 goes out, but the call is still
            // finalized.
            if (invite != null && creds != null) {
                val decline = SipMessageParser.buildResponse(
                    invite,
                    statusCode = 603,
                    reason = "Decline",
                    localIp = natMappedIp ?: localIp,
                    localPort = natMappedPort ?: localPort,
                    localUser = creds.sipUsername,
                    transport = activeTransport.name,
                    fromHeader = activeDialogFrom
                )
                sendRawSip(decline)
            }

            finalizeCall(CallStatus.DECLINED, "Declined")
        }
    }

    fun endActiveCall() {
        ringTimeoutJob?.cancel()
        scope.launch {
            val current = _activeCall.value ?: return@launch
            if (current.state == CallLifecycleState.ENDING || current.state == CallLifecycleState.ENDED) return@launch

            if (current.state == CallLifecycleState.INCOMING_RINGING) {
                // Ringing incoming calls are declined with 603. State is not set to ENDING first,
                // so the ENDING/ENDED guard inside declineIncomingCall still lets it run.
                declineIncomingCall()
                return@launch
            }

            _activeCall.value = current.copy(state = CallLifecycleState.ENDING, statusMessage = "Hanging up...")

            when (current.state) {
                CallLifecycleState.DIALING, CallLifecycleState.RINGING_OUTBOUND -> {
                    // Outbound pre-answer hangup = CANCEL, reusing the original INVITE's
                    // From header (activeDialogFrom) and branch (activeInviteBranch).
                    val cancel = SipMessageParser.buildCancel(
                        remoteUri = current.remoteUri,
                        fromHeader = activeDialogFrom.ifBlank { "<sip:local@sipclient.example>" },
                        toHeader = "<${current.remoteUri}>",
                        localIp = natMappedIp ?: localIp,
                        localPort = natMappedPort ?: localPort,
                        transport = activeTransport.name,
                        callId = current.callId,
                        inviteCseq = activeInviteCseq,
                        inviteBranch = activeInviteBranch.takeIf { it.isNotBlank() }
                    )
                    sendRawSip(cancel)
                }
                CallLifecycleState.ACTIVE, CallLifecycleState.ON_HOLD -> {
                    // Outstanding hold re-INVITEs are discarded before the BYE, so their responses
                    // no longer act on a call being torn down.
                    pendingHoldReInvites.clear()
                    sendByeTransaction(current)
                }
                else -> {
                    // Neither connected nor in a dial state: a BYE is sent only if the dialog
                    // looks established, that is, the To header carries a tag or the call had
                    // connected.
                    if (activeDialogTo.contains("tag=", ignoreCase = true) ||
                        current.connectedAtEpochMs != null
                    ) {
                        sendByeTransaction(current)
                    }
                }
            }

            // A call that never connected is recorded as FAILED even when the local user hung up.
            val status = if (current.connectedAtEpochMs != null) CallStatus.COMPLETED else CallStatus.FAILED
            finalizeCall(status, "Call Ended")
        }
    }

    private suspend fun sendByeTransaction(call: ActiveCallSession) {
        // If the vault cannot decrypt, credentials stay null and the BYE is still sent, just
        // unable to answer a challenge.
        val creds = activeCallCredentials
            ?: runCatching { vault.decryptForSession() }.getOrNull()

        val pending = PendingByeTransaction(
            callId = call.callId,
            credentials = creds,
            targetUri = activeRemoteContact.ifBlank { call.remoteUri },
            fromHeader = activeDialogFrom.ifBlank { "<sip:local@sipclient.example>" },
            toHeader = activeDialogTo.ifBlank { "<${call.remoteUri}>" },
            localIp = natMappedIp ?: localIp,
            localPort = natMappedPort ?: localPort,
            transport = activeTransport.name,
            routeSet = activeRouteSet.toList(),
            cseqNumber = nextDialogCseq()
        )
        // The request is built only after the transaction object exists, because the builder reads
        // its auth fields, which start out empty.
        pending.request = buildByeRequest(pending)
        // put returns any BYE transaction already pending for this Call-ID; it is marked completed
        // so only the newest one stays live.
        pendingByeTransactions.put(call.callId, pending)?.let { it.completed = true }

        sendRawSip(pending.request)
        diagnosticLogger.log(
            DiagnosticCategory.SIP,
            "BYE transaction started",
            "Call-ID=${call.callId.take(12)} hold=${call.isOnHold} cseq=${pending.cseqNumber}"
        )

        scope.launch {
            runByeTransaction(pending, this@SipEngine, call)
        }
    }

    private fun buildByeRequest(pending: PendingByeTransaction): String =
        SipMessageParser.buildBye(
            targetUri = pending.targetUri,
            fromHeader = pending.fromHeader,
            toHeader = pending.toHeader,
            localIp = pending.localIp,
            localPort = pending.localPort,
            transport = pending.transport,
            callId = pending.callId,
            cseqNumber = pending.cseqNumber,
            routeSet = pending.routeSet,
            authHeaderName = pending.authHeaderName,
            authHeaderValue = pending.authHeaderValue
        )

    private fun handleByeResponse(msg: ParsedSipMessage, code: Int, cseqNumber: Int?) {
        val pending = pendingByeTransactions[msg.callId] ?: return
        // Ignore responses without a CSeq or from a superseded CSeq (BYE re-sent after glare/401)
        if (cseqNumber == null || cseqNumber != pending.cseqNumber) return

        // At most two digest retries per BYE. Each retry takes a fresh dialog CSeq, so the
        // challenge response for the old CSeq no longer matches and is ignored.
        if ((code == 401 || code == 407) && pending.authRetries < 2) {
            val creds = pending.credentials
            val challenge = SipMessageParser.parseDigestChallenge(msg)
            // Without credentials or a parsable challenge, the 401/407 falls through and ends the
            // transaction as a rejection.
            if (creds != null && challenge != null) {
                // The digest URI comes from the target and route set together, so it matches the
                // Request-URI the BYE is actually sent to.
                val digestUri = SipMessageParser.resolveRequestUri(
                    initialRequestUri = pending.targetUri,
                    routeSet = pending.routeSet
                )
                pending.authHeaderName = if (challenge.isProxy) "Proxy-Authorization" else "Authorization"
                pending.authHeaderValue = SipMessageParser.buildDigestHeaderValue(
                    username = creds.effectiveAuthId(),
                    password = creds.sipPassword,
                    method = "BYE",
                    requestUri = digestUri,
                    challenge = challenge
                )
                pending.authRetries++
                // Auth retry: same dialog, next CSeq
                pending.cseqNumber = nextDialogCseq()
                pending.request = buildByeRequest(pending)
                sendRawSip(pending.request)
                diagnosticLogger.log(DiagnosticCategory.SIP, "Retrying challenged BYE", "code=$code")
                return
            }
        }

        val retryableGlare = code == 491 || code == 500 || code == 503
        // Up to three 491/500/503 retries. The rebuilt request is not sent here; the resend is
        // left to retryByeTransaction, unlike the immediate resend after an auth challenge.
        if (retryableGlare && pending.glareRetries < 3) {
            pending.glareRetries++
            // Strictly monotonic and above anything we may have used
            val next = nextDialogCseq().coerceAtLeast(pending.cseqNumber + 1)
            pending.cseqNumber = next
            pending.request = buildByeRequest(pending)
            diagnosticLogger.log(
                DiagnosticCategory.SIP,
                "BYE received $code (${msg.statusReason ?: ""}); scheduling retry #${pending.glareRetries}",
                "Call-ID=${msg.callId.take(12)} CSeq=$next"
            )
            scope.launch { retryByeTransaction(pending, this@SipEngine) }
            return
        }

        // Final responses: 2xx success, 481 (dialog gone on PBX — treat as terminated), or error
        pending.completed = true
        // The two-argument remove drops the entry only if it still maps to this transaction, so a
        // newer BYE stored under the same Call-ID is kept.
        pendingByeTransactions.remove(msg.callId, pending)
        when {
            code in 200..299 -> diagnosticLogger.log(
                DiagnosticCategory.SIP, "BYE acknowledged", "Call-ID=${msg.callId.take(12)}"
            )
            code == 481 -> diagnosticLogger.log(
                DiagnosticCategory.SIP,
                "BYE 481 (dialog already terminated on PBX)",
                "Call-ID=${msg.callId.take(12)}"
            )
            else -> diagnosticLogger.log(
                DiagnosticCategory.ERROR,
                "BYE rejected",
                "SIP $code ${msg.statusReason ?: ""}"
            )
        }
    }

}
