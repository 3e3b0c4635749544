package com.example.sip

import android.content.Context
import com.example.diagnostics.DiagnosticLogger
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.AudioCodec
import com.example.domain.model.CallLifecycleState
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipTransport
import com.example.entitlement.EntitlementManager
import com.example.security.SipCredentialVault
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SipEngine(
    private val context: Context,
    private val vault: SipCredentialVault,
    private val diagnosticLogger: DiagnosticLogger,
    private val entitlementManager: EntitlementManager
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the other work on this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // ── Call state ────────────────────────────────────────────────────────────

    private val _activeCall = MutableStateFlow<ActiveCallSession?>(null)

    /**
     * With no subscriber the event is dropped; with subscribers, once 16 events are buffered
     * tryEmit returns false and the message is lost.
     */
    private val _callEvents = MutableSharedFlow<String>(extraBufferCapacity = 16)

    // ── Active SIP session context ────────────────────────────────────────────

    private var activeTransport      = SipTransport.UDP
    private var localIp              = ""
    private var activeCallCredentials: SipCredentials? = null
    private val rtpAudioEngine = RtpAudioEngine(context, vault)
    private var currentInviteRequest: ParsedSipMessage?  = null
    /**
     * Read on the caller's thread in transferCall while the transfer coroutine may change it on an
     * IO thread.
     */
    @Volatile
    private var pendingReferTransaction: PendingReferTransaction? = null
    private var localPort            = 0

    // ── Dialog context ────────────────────────────────────────────────────────

    private var activeDialogCallId    = ""
    private var activeDialogFrom      = ""
    private var activeDialogTo        = ""
    private var activeRouteSet        = listOf<String>()
    private var activeRemoteContact   = ""
    private val pendingByeTransactions = ConcurrentHashMap<String, PendingByeTransaction>()

    // ── Negotiated codec ──────────────────────────────────────────────────────

    private var activeNegotiatedCodec    = AudioCodec.PCMA
    /**
     * Payload type 8 is the static RTP type for PCMA, matching the default codec.
     */
    private var activeNegotiatedPt       = 8

    // ── NAT + security context ────────────────────────────────────────────────
    /** NAT-mapped public address; preferred over the local address when advertising. */
    private var natMappedIp: String? = null
    private var natMappedPort: Int?  = null
    /** Local SDES crypto attribute advertised in the SDP. */
    private var activeLocalSdesCrypto: SdesCryptoAttribute? = null

    // ── Hold / re-INVITE bookkeeping ──────────────────────────────────────────
    private val pendingHoldReInvites = java.util.concurrent.ConcurrentHashMap<Int, PendingHoldReInvite>()
    private val holdSdpVersionCounter = AtomicLong(0L)

    private suspend fun sendHoldReInviteForCurrentPrimary(hold: Boolean) {
        val call = _activeCall.value ?: return
        // A re-INVITE needs dialog data from either the stored INVITE or the From header; without
        // both, nothing is sent.
        if (currentInviteRequest == null && activeDialogFrom.isBlank()) return
        // Falls back to the vault; a failed decryption leaves credentials null, and the display
        // name then falls back too.
        val credentials = activeCallCredentials ?: runCatching { vault.decryptForSession() }.getOrNull()
        val localRtpPort = rtpAudioEngine.preparePort()
        val targetUri      = activeRemoteContact.ifBlank { call.remoteUri }
        val callerUri      = activeDialogFrom.ifBlank  { "<sip:local@pulsesip>" }
        val calleeUri      = activeDialogTo.ifBlank    { "<${call.remoteUri}>" }
        // The NAT-mapped address is advertised when known, otherwise the local one.
        val advertisedHost = natMappedIp ?: localIp
        val advertisedPort = natMappedPort ?: localPort
        // The route set is copied so that later dialog changes do not alter the pending record.
        val routeSet       = activeRouteSet.toList()
        val negotiated     = listOf(activeNegotiatedCodec)
        val sdpSpecs       = mapOf(activeNegotiatedCodec to activeNegotiatedPt)
        val dialogCseq     = nextDialogCseq()
        // The "z9hG4bK" prefix is the RFC 3261 magic cookie; 12 hex characters from a UUID follow
        // it.
        val viaBranch      = "z9hG4bK" + java.util.UUID.randomUUID().toString().replace("-", "").take(12)
        // Uses the larger of a running count and wall-clock seconds plus one, so a clock of T
        // seconds gives at least T+1 and each hold re-INVITE takes a fresh counter step.
        val sdpVersion     = maxOf(holdSdpVersionCounter.incrementAndGet(), System.currentTimeMillis() / 1000L + 1L)
        // Stored under the CSeq before sending, so a response that arrives quickly can already be
        // matched to this hold or resume attempt.
        pendingHoldReInvites[dialogCseq] = PendingHoldReInvite(
            callId          = call.callId,
            targetOnHold    = hold,
            credentials     = credentials,
            targetUri       = targetUri,
            callerUri       = callerUri,
            calleeUri       = calleeUri,
            advertisedHost  = advertisedHost,
            advertisedPort  = advertisedPort,
            rtpAdvertisedHost = advertisedHost,
            rtpPort         = localRtpPort,
            transport       = activeTransport.name,
            routeSet        = routeSet,
            negotiatedCodecs = negotiated,
            sdpSpecs         = sdpSpecs,
            sdpVersion       = sdpVersion,
            dialogCseq       = dialogCseq,
            viaBranch        = viaBranch,
            sdesCrypto       = activeLocalSdesCrypto
        )
        val request = SipMessageParser.buildReInviteHold(
            targetUri = targetUri,
            callerUri = callerUri,
            calleeUri = calleeUri,
            advertisedHost = advertisedHost,
            advertisedPort = advertisedPort,
            rtpAdvertisedHost = advertisedHost,
            rtpPort = localRtpPort,
            transport = activeTransport.name,
            callId = call.callId,
            cseq = dialogCseq,
            onHold = hold,
            displayName = credentials?.sipUsername ?: "pulsesip",
            negotiatedCodecs = negotiated,
            sdpCodecSpecs = sdpSpecs,
            routeSet = routeSet,
            viaBranch = viaBranch,
            sdesCrypto = activeLocalSdesCrypto,
            sdpVersionOverride = sdpVersion
        )
        sendRawSip(request)
    }

    /**
     * Ends the dialog held by [slot] by sending a BYE.
     */
    suspend fun sendByeForSlot(slot: SipDialogSlot) {
        // Each in-dialog request needs a higher CSeq, so the slot's counter is raised before the
        // BYE takes it.
        slot.dialogCseq++
        val byeCseq = slot.dialogCseq
        val callId = slot.session.callId
        val credentials = slot.credentials ?: runCatching { vault.decryptForSession() }.getOrNull()
        val requestUri = slot.remoteContact.ifBlank { slot.session.remoteUri }
        val fromTag = slot.dialogFrom.ifBlank { "<sip:local@pulsesip>" }
        val toTag = slot.dialogTo.ifBlank { "<${slot.session.remoteUri}>" }
        val advertisedHost = natMappedIp ?: localIp
        val advertisedPort = natMappedPort ?: localPort
        val transport = activeTransport.name
        val routeSet = slot.routeSet.toList()

        val transaction = PendingByeTransaction(
            callId = callId,
            credentials = credentials,
            remoteContact = requestUri,
            callerUri = fromTag,
            calleeUri = toTag,
            advertisedHost = advertisedHost,
            advertisedPort = advertisedPort,
            transport = transport,
            routeSet = routeSet,
            dialogCseq = byeCseq
        )
        // The request is built and kept on the transaction before it is registered, so it can be
        // sent again from the stored record.
        transaction.request = buildByeRequest(transaction)
        // A BYE already pending for the same call is replaced and marked completed, so only the
        // newest BYE stays live.
        pendingByeTransactions.put(slot.session.callId, transaction)?.completed = true
        sendRawSip(transaction.request)
    }

    // ── Pro call transfer ─────────────────────────────────────────────────────

    /**
     * Send a SIP REFER to transfer the active call to [targetDestination].
     * Requires Pro tier.
     */
    fun transferCall(targetDestination: String) {
        if (!entitlementManager.isPro.value) {
            _callEvents.tryEmit("Call Transfer (SIP REFER) requires PulseSIP Pro.")
            return
        }
        val call = _activeCall.value ?: run {
            _callEvents.tryEmit("There is no active call to transfer.")
            return
        }
        if (call.state != CallLifecycleState.ACTIVE && call.state != CallLifecycleState.ON_HOLD) {
            _callEvents.tryEmit("Transfer is available only during an active call.")
            return
        }
        val cleanTarget = targetDestination.trim().ifBlank {
            _callEvents.tryEmit("Enter a transfer destination.")
            return
        }
        // Only one REFER may be outstanding at a time.
        if (pendingReferTransaction != null) {
            _callEvents.tryEmit("A transfer is already in progress.")
            return
        }
        val credentials = activeCallCredentials
        // The stored dialog must belong to this exact call and have both From and To, or the REFER
        // would target another dialog.
        if (credentials == null || activeDialogCallId != call.callId || activeDialogFrom.isBlank() || activeDialogTo.isBlank()) {
            _callEvents.tryEmit("The SIP call dialog is not ready for transfer.")
            return
        }
        // Runs on the IO scope, so transferCall returns before the REFER is sent.
        scope.launch {
            performTransfer(credentials, cleanTarget, call, this@SipEngine)
        }
    }

    fun startThreeWayConference(targetDestination: String) {
        if (!entitlementManager.isPro.value) {
            _callEvents.tryEmit("3-Way Call Conferencing requires PulseSIP Pro.")
            return
        }
        // Unlike transfer, a missing or inactive call here returns without any event.
        val primary = _activeCall.value ?: return
        if (primary.state != CallLifecycleState.ACTIVE && primary.state != CallLifecycleState.ON_HOLD) {
            return
        }
        // A blank target is ignored silently.
        val cleanTarget = targetDestination.trim().ifBlank { return }
        // Multiple call legs cannot be mixed yet, so the request is only reported.
        diagnosticLogger.log(
            category = com.example.diagnostics.DiagnosticCategory.ERROR,
            title = "Conference unavailable",
            detail = "Local mixing is not implemented by the current single-dialog SIP/RTP engine."
        )
        _callEvents.tryEmit(
            "Conference is unavailable: the current SIP media engine cannot yet mix multiple call legs."
        )
    }

    /**
     * Applied asynchronously on the engine scope.
     */
    fun onEntitlementUpdated(isProNow: Boolean) {
        scope.launch {
            com.example.sip.SipCallEntitlementLeg.updateEntitlementLeg(isProNow, this@SipEngine)
        }
    }

    companion object
}
