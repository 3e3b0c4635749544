package com.example.sip

import com.example.domain.model.ActiveCallSession
import com.example.domain.model.CallLifecycleState
import com.example.domain.model.CallStateMachine
import com.example.domain.model.CallStatus
import com.example.domain.model.HeldSecondaryCall
import com.example.domain.model.SipCredentials
import com.example.entitlement.EntitlementManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SipEngine(
    private val scope: CoroutineScope,
    private val callStateMachine: CallStateMachine,
    val telecomController: VoipTelecomController,
    val rtpAudioEngine: RtpAudioEngine,
    private val entitlementManager: EntitlementManager
) {
    private val _activeCall = MutableStateFlow<ActiveCallSession?>(null)

    /**
     * Events are sent with tryEmit. With 32 extra slots and DROP_OLDEST, tryEmit never fails; when
     * collectors fall behind, the oldest messages are lost.
     */
    private val _callEvents = MutableSharedFlow<String>(extraBufferCapacity = 32, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Held dialog that [swapCalls] and the warm transfer act on. */
    @Volatile
    internal var secondaryHeldSlot: SipDialogSlot? = null

    /** Whether the foreground call is a consultation leg for an attended transfer. */
    internal var activeIsConsultativeForTransfer: Boolean = false

    @Volatile
    internal var pendingReferTransaction: PendingReferTransaction? = null

    internal var activeCallCredentials: SipCredentials? = null

    private val callMutex = Mutex()

    /** When incoming leg arrives while another leg is active — not the global [ActiveCallSession] line. */
    @Volatile
    private var waitingSlot: SipDialogSlot? = null

    private var waitingRingTimeoutJob: Job? = null

    /** Puts the foreground call on hold and brings the held call to the foreground. */
    fun swapCalls() {
        // These checks run before the mutex is taken, on values captured at call time; the
        // launched block works on those snapshots.
        val active = _activeCall.value ?: return
        val stashed = secondaryHeldSlot ?: return
        if (active.state != CallLifecycleState.ACTIVE && active.state != CallLifecycleState.ON_HOLD) return
        scope.launch {
            callMutex.withLock {
                // A call already on hold gets no second hold re-INVITE or telecom hold update.
                if (!active.isOnHold) {
                    sendHoldReInviteForCurrentPrimary(hold = true)
                    telecomController.setCallOnHold(active.callId, true)
                }
                val currentSlot = snapshotPrimaryIntoSlot(
                    active.copy(
                        state = CallLifecycleState.ON_HOLD,
                        isOnHold = true,
                        waitingIncomingCall = null,
                        heldSecondaryCall = null
                    ),
                    activeIsConsultativeForTransfer
                )
                // The held dialog must become primary before the unhold re-INVITE, so that
                // re-INVITE goes to the call being resumed rather than the one just put on hold.
                restorePrimaryFromSlot(stashed)
                // Completes the swap: the former foreground call is now the held slot.
                secondaryHeldSlot = currentSlot
                sendHoldReInviteForCurrentPrimary(hold = false)
                telecomController.setCallOnHold(stashed.session.callId, false)
                rtpAudioEngine.setOnHold(false)
                rtpAudioEngine.startMedia(
                    stashed.remoteIp,
                    stashed.remoteRtpPort,
                    stashed.negotiatedPayloadType,
                    stashed.negotiatedCodec,
                    stashed.telephoneEventPt,
                    stashed.srtpContext
                )

                // The display name prefers the P-Asserted-Identity name, and a blank number falls
                // back to the remote URI.
                val newHeld = HeldSecondaryCall(
                    callId = currentSlot.session.callId,
                    destinationUri = currentSlot.session.remoteUri,
                    displayName = currentSlot.session.paiDisplayName ?: currentSlot.session.remoteDisplayName,
                    number = currentSlot.session.remoteNumber.ifBlank { currentSlot.session.remoteUri },
                    isConsultativeForTransfer = currentSlot.isConsultativeForTransfer
                )

                // A waiting incoming call stays on the foreground session across the swap.
                val promoted = stashed.session.copy(
                    state = CallLifecycleState.ACTIVE,
                    isOnHold = false,
                    waitingIncomingCall = active.waitingIncomingCall,
                    heldSecondaryCall = newHeld
                )
                callStateMachine.switchForegroundToActive(promoted)
                // The published call is read back from the state machine rather than taken from
                // promoted directly.
                _activeCall.value = callStateMachine.current().sessionOrNull
                startOrUpdateActiveCallService()
            }
        }
    }

    /** Puts the current call on hold and dials [targetDestination] as a consultation leg. */
    fun startConsultativeCall(targetDestination: String) {
        if (!entitlementManager.isPro().value) {
            _callEvents.tryEmit("Attended Warm Transfer requires PulseSIP Pro.")
            return
        }
        val active = _activeCall.value ?: return
        if (active.state != CallLifecycleState.ACTIVE && active.state != CallLifecycleState.ON_HOLD) {
            _callEvents.tryEmit("Consultative transfer is available only during an active call.")
            return
        }
        // Only one secondary leg may exist, either held or waiting.
        if (secondaryHeldSlot != null || waitingSlot != null) {
            _callEvents.tryEmit("Finish or dismiss the existing secondary call before consulting.")
            return
        }
        val dest = targetDestination.trim()
        if (dest.isBlank()) {
            _callEvents.tryEmit("Enter a consultation destination.")
            return
        }
        scope.launch {
            callMutex.withLock {
                if (!active.isOnHold) {
                    sendHoldReInviteForCurrentPrimary(hold = true)
                    telecomController.setCallOnHold(active.callId, true)
                }
                // Local media is muted even when the call was already on hold.
                rtpAudioEngine.setOnHold(true)
                secondaryHeldSlot = snapshotPrimaryIntoSlot(
                    active.copy(
                        state = CallLifecycleState.ON_HOLD,
                        isOnHold = true,
                        waitingIncomingCall = null,
                        heldSecondaryCall = null
                    ),
                    isConsultativeForTransfer = true
                )
            }
            // Dialling happens after the lock is released, once the held slot has been stored.
            placeOutgoingCall(dest, null, isConsultative = true)
        }
    }

    /** Completes the attended transfer between the foreground call and the held call. */
    fun completeWarmTransfer() {
        if (!entitlementManager.isPro().value) {
            _callEvents.tryEmit("Attended Warm Transfer requires PulseSIP Pro.")
            return
        }
        val primary = _activeCall.value
        if (primary == null) {
            _callEvents.tryEmit("No active call for warm transfer.")
            return
        }
        val second = secondaryHeldSlot
        if (second == null) {
            _callEvents.tryEmit("Hold or consult with a second party before completing warm transfer.")
            return
        }
        // Only one REFER transaction may be pending at a time.
        if (pendingReferTransaction != null) {
            _callEvents.tryEmit("A transfer is already in progress.")
            return
        }
        // The held leg's own credentials take priority; the foreground call's credentials are the
        // fallback.
        val baseCreds = second.credentials ?: activeCallCredentials
        if (baseCreds == null) {
            _callEvents.tryEmit("SIP dialog credentials unavailable for warm transfer.")
            return
        }
        val primarySnap = primary

        scope.launch {
            WarmTransferCoordinator.runWarmTransfer(
                baseCredentials = baseCreds,
                engine = this@SipEngine,
                primarySession = primarySnap,
                consultative = second
            )
        }
    }

    /**
     * Only one waiting-call timer runs at a time; a new waiting call cancels the previous timer.
     * After 35,000 ms (35 s) the slot is dismissed as missed, but only if it still holds the same
     * callId, so a late timer never dismisses a newer waiting call.
     */
    private fun scheduleWaitingRingTimeout(callId: String) {
        waitingRingTimeoutJob?.cancel()
        waitingRingTimeoutJob = scope.launch {
            delay(35_000)
            if (waitingSlot?.session?.callId == callId) {
                dismissWaitingSlot(CallStatus.MISSED)
            }
        }
    }

}
