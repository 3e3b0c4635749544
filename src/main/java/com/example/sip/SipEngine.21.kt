package com.example.sip

import android.content.Context
import com.example.data.repository.CallLogsRepository
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.AudioCodec
import com.example.domain.model.CallDirection
import com.example.domain.model.CallStateMachine
import com.example.domain.model.CallStatus
import com.example.domain.model.SipCredentials
import com.example.entitlement.EntitlementManager
import com.example.service.PulseNotificationHelper
import com.example.telecom.VoipTelecomController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SipEngine internal constructor(
    private val context: Context,
    private val callLogsRepository: CallLogsRepository,
    private val entitlementManager: EntitlementManager,
    private val scope: CoroutineScope,
    private val callStateMachine: CallStateMachine
) {
    private var currentInviteRequest: ParsedSipMessage? = null

    private val _activeCall = MutableStateFlow<ActiveCallSession?>(null)

    // Dialog state of the primary call
    private var activeDomain: String = ""
    private var activeDialogCallId: String? = null
    private var activeDialogFrom: String? = null
    private var activeDialogTo: String? = null
    private var activeDialogCseq: Int = 0
    /**
     * Kept apart from the dialog CSeq because an ACK or CANCEL for the INVITE reuses the INVITE's
     * CSeq number, while later in-dialog requests advance the dialog CSeq.
     */
    private var activeInviteCseq: Int = 0
    /**
     * A CANCEL must carry the same Via branch as the INVITE it cancels.
     */
    private var activeInviteBranch: String? = null
    private var activeRouteSet: List<String> = emptyList()
    private var activeRemoteContact: String? = null
    private var activeCallCredentials: SipCredentials? = null
    private var activeCallMediaStarted: Boolean = false
    private var activeAuthRetries: Int = 0
    private var activeRemoteIp: String? = null
    private var activeRemoteRtpPort: Int = 0
    private var activeNegotiatedCodec: AudioCodec? = null
    private var activeNegotiatedPt: Int = 0
    private var activeTelephoneEventPt: Int = 0
    private var activeLocalSdesCrypto: SdesCryptoAttribute? = null
    private var activeSrtpContext: SrtpSessionContext? = null
    private var activeSrtpFallbackAttempted: Boolean = false
    private var activeIsConsultativeForTransfer: Boolean = false

    // STATE MACHINE & TELECOM ARCHITECTURE FIELDS
    private val telecomController = VoipTelecomController

    @Volatile
    private var secondaryHeldSlot: SipDialogSlot? = null

    @Volatile
    private var waitingSlot: SipDialogSlot? = null
    private var waitingRingTimeoutJob: Job? = null

    /**
     * Dismisses the waiting (ringing second) call: disconnects it, posts a missed-call
     * notification when it was missed and records it in the call log.
     */
    fun dismissWaitingSlot(status: CallStatus) {
        waitingRingTimeoutJob?.cancel()
        waitingRingTimeoutJob = null
        // The timeout job is cancelled before this check, so a stray timer is stopped even when no
        // call is waiting. A second call returns here because the slot was already cleared.
        val wait = waitingSlot ?: return
        // The field is cleared before any side effect, so the code below works only on the local
        // copy and a re-entrant dismiss cannot act on it twice.
        waitingSlot = null
        telecomController.disconnectCall(wait.session.callId, success = false)
        _activeCall.value = callStateMachine.updateSession { it.copy(waitingCall = null) }.sessionOrNull
        if (status == CallStatus.MISSED) {
            // A failure while posting the notification is swallowed so the call log entry below is
            // still written.
            runCatching {
                PulseNotificationHelper.postMissedCallNotification(
                    context,
                    wait.session.paiDisplayName ?: wait.session.remoteDisplayName,
                    if (wait.session.remoteNumber.isBlank()) wait.session.remoteUri else wait.session.remoteNumber,
                    wait.session.remoteUri,
                    entitlementManager.isPro.value
                )
            }
        }
        scope.launch {
            // Written asynchronously on the engine scope. The codec falls back to "PCMU" when the
            // effective codec list is empty, and the duration is always 0 because a waiting call
            // never connected.
            callLogsRepository.recordLocalCall(
                sessionId = wait.session.callId,
                remoteUri = wait.session.remoteUri,
                remoteDisplayName = wait.session.paiDisplayName ?: wait.session.remoteDisplayName,
                direction = if (status == CallStatus.MISSED) CallDirection.MISSED else CallDirection.INBOUND,
                status = status,
                startedAtEpochMs = wait.session.startedAtEpochMs,
                durationSec = 0,
                codecSdpName = effectiveCodecList().firstOrNull()?.sdpName ?: "PCMU",
                accountDomain = activeDomain,
                twinningNote = wait.session.paiDisplayName ?: "",
                paiHeaderRaw = wait.session.paiHeaderRaw ?: ""
            )
        }
    }

    /** Clears the secondary held slot — disconnects the held call and records it in the call log. */
    private fun clearSecondaryHeldSlot(status: CallStatus) {
        // Same pattern as dismissing the waiting call: the local copy is taken and the field
        // cleared before the held call is disconnected.
        val held = secondaryHeldSlot ?: return
        secondaryHeldSlot = null
        telecomController.disconnectCall(held.session.callId, success = false)
        _activeCall.value = callStateMachine.updateSession { it.copy(secondaryHeldCall = null) }.sessionOrNull

        // A connected call counts at least one second
        val durationSec = held.session.connectedAtEpochMs?.let {
            ((System.currentTimeMillis() - it) / 1000).toInt().coerceAtLeast(1)
        } ?: 0

        // The duration is fixed before the launch, so a slow write does not lengthen it. For
        // example, connected 2,700 ms ago gives 2, connected 300 ms ago gives 1, and never
        // connected gives 0.
        scope.launch {
            callLogsRepository.recordLocalCall(
                sessionId = held.session.callId,
                remoteUri = held.session.remoteUri,
                remoteDisplayName = held.session.paiDisplayName ?: held.session.remoteDisplayName,
                direction = held.session.direction,
                status = status,
                startedAtEpochMs = held.session.startedAtEpochMs,
                durationSec = durationSec,
                codecSdpName = held.session.codec,
                accountDomain = activeDomain,
                twinningNote = held.session.paiDisplayName ?: "",
                paiHeaderRaw = held.session.paiHeaderRaw ?: ""
            )
        }
    }

    /**
     * Snapshot the current primary call state into a SipDialogSlot.
     */
    private fun snapshotPrimaryIntoSlot(
        sessionSnapshot: ActiveCallSession,
        isConsultativeForTransfer: Boolean
    ): SipDialogSlot = SipDialogSlot(
        session = sessionSnapshot,
        inviteRequest = currentInviteRequest,
        dialogFrom = activeDialogFrom,
        dialogTo = activeDialogTo,
        dialogCseq = activeDialogCseq,
        inviteCseq = activeInviteCseq,
        inviteBranch = activeInviteBranch,
        routeSet = activeRouteSet.toList(),
        remoteContact = activeRemoteContact,
        credentials = activeCallCredentials,
        mediaStarted = activeCallMediaStarted,
        authRetries = activeAuthRetries,
        remoteIp = activeRemoteIp,
        remoteRtpPort = activeRemoteRtpPort,
        negotiatedCodec = activeNegotiatedCodec,
        negotiatedPayloadType = activeNegotiatedPt,
        telephoneEventPt = activeTelephoneEventPt,
        localSdesCrypto = activeLocalSdesCrypto,
        srtpContext = activeSrtpContext,
        srtpFallbackAttempted = activeSrtpFallbackAttempted,
        isConsultativeForTransfer = isConsultativeForTransfer
    )

    /**
     * This is the inverse of snapshotPrimaryIntoSlot. The dialog Call-ID comes from the session
     * because the slot holds no separate copy. activeDomain and the published session are left
     * untouched.
     */
    private fun restorePrimaryFromSlot(slot: SipDialogSlot) {
        currentInviteRequest = slot.inviteRequest
        activeDialogCallId = slot.session.callId
        activeDialogFrom = slot.dialogFrom
        activeDialogTo = slot.dialogTo
        activeDialogCseq = slot.dialogCseq
        activeInviteCseq = slot.inviteCseq
        activeInviteBranch = slot.inviteBranch
        // Copied so the engine and the slot never share one route list.
        activeRouteSet = slot.routeSet.toList()
        activeRemoteContact = slot.remoteContact
        activeCallCredentials = slot.credentials
        activeCallMediaStarted = slot.mediaStarted
        activeAuthRetries = slot.authRetries
        activeRemoteIp = slot.remoteIp
        activeRemoteRtpPort = slot.remoteRtpPort
        activeNegotiatedCodec = slot.negotiatedCodec
        activeNegotiatedPt = slot.negotiatedPayloadType
        activeTelephoneEventPt = slot.telephoneEventPt
        activeLocalSdesCrypto = slot.localSdesCrypto
        activeSrtpContext = slot.srtpContext
        activeSrtpFallbackAttempted = slot.srtpFallbackAttempted
        activeIsConsultativeForTransfer = slot.isConsultativeForTransfer
    }

    companion object

}
