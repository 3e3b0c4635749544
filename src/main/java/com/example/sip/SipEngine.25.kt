package com.example.sip

import android.content.Context
import android.content.Intent
import com.example.data.repository.CallLogsRepository
import com.example.data.repository.CallRecordingsRepository
import com.example.diagnostics.DiagnosticCategory
import com.example.diagnostics.DiagnosticLogger
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.CallDirection
import com.example.domain.model.CallLifecycleState
import com.example.domain.model.CallStateMachine
import com.example.domain.model.CallStatus
import com.example.domain.model.SipCredentials
import com.example.domain.model.WaitingIncomingCall
import com.example.entitlement.EntitlementManager
import com.example.service.ActiveCallService
import com.example.service.PulseNotificationHelper
import com.example.service.VibrationHapticsManager
import com.example.telecom.VoipTelecomController
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class SipEngine @Inject constructor(
    private val context: Context,
    private val callLogsRepository: CallLogsRepository,
    private val callRecordingsRepository: CallRecordingsRepository,
    private val telecomController: VoipTelecomController,
    private val diagnosticLogger: DiagnosticLogger,
    private val vibrationHapticsManager: VibrationHapticsManager,
    private val entitlementManager: EntitlementManager,
    internal val rtpAudioEngine: RtpAudioEngine,
    internal val callStateMachine: CallStateMachine
) {

    private var activeCallCredentials: SipCredentials? = null
    private var activeDomain: String? = null
    private var activeDialogFrom: String? = null
    private var activeDialogTo: String? = null
    private var activeDialogCallId: String? = null
    private var activeRouteSet: List<String>? = null
    private var activeRemoteContact: String? = null

    /**
     * These fields are volatile because they are read and written from more than one thread, not
     * only under callMutex.
     */
    @Volatile
    internal var pendingReferTransaction: PendingReferTransaction? = null

    @Volatile
    internal var pendingDowngradeAfterCall: Boolean = false

    @Volatile
    internal var secondaryHeldSlot: SipDialogSlot? = null

    @Volatile
    private var waitingSlot: SipDialogSlot? = null

    internal val _activeCall = MutableStateFlow<ActiveCallSession?>(null)
    @Volatile
    internal var currentSettings: AppFeatureSettings = AppFeatureSettings()
    private val pendingHoldReInvites = ConcurrentHashMap<Int, PendingHoldReInvite>()

    private var currentInviteRequest: ParsedSipMessage? = null
    private var activeCallMediaStarted: Boolean = false
    private var activeRemoteIp: String? = null
    private var activeRemoteRtpPort: Int = 0
    private var activeLocalSdesCrypto: SdesCryptoAttribute? = null
    private var activeSrtpContext: SrtpSessionContext? = null
    private var activeSrtpFallbackAttempted: Boolean = false
    private var activeIsConsultativeForTransfer: Boolean = false

    private var ringTimeoutJob: Job? = null
    private var referTimeoutJob: Job? = null
    private var waitingRingTimeoutJob: Job? = null

    internal val callMutex = Mutex()
    internal val finalizedCallIds = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    companion object

    /**
     * Ends the foreground call: stops timers, vibration and recording, writes the call log,
     * then promotes a held or waiting leg if there is one, otherwise tears the dialog down
     * and returns to idle after a short delay.
     */
    suspend fun finalizeCall(status: CallStatus, reason: String) {
        // This holds the ended call id when the idle step must run after the lock is released.
        var shouldDelayAndPurge: String? = null
        
        // The lock covers every state change, but the one-second wait further down runs after the
        // lock is released, so other callers are not blocked during it.
        callMutex.withLock {
            ringTimeoutJob?.cancel()
            referTimeoutJob?.cancel()
            referTimeoutJob = null
            pendingReferTransaction = null
            vibrationHapticsManager.stopAllVibrations()

            // Timers, the pending REFER and vibration are already stopped even when there is no
            // session and this returns early.
            val finalSession = callStateMachine.current().sessionOrNull ?: return

            // Skip call IDs that were already finalized
            if (!finalizedCallIds.add(finalSession.callId)) {
                return
            }
            
            diagnosticLogger.updateMetrics { metrics ->
                metrics.copy(
                    callStatus = reason,
                    decodedAudioFramesWrote = 0,
                    audioTrackState = "RELEASED"
                )
            }
            
            diagnosticLogger.log(DiagnosticCategory.SIP, "Finalizing call", "status=$status reason=$reason")
            
            // A failure while stopping or saving the recording is swallowed so that the call log
            // and teardown still run.
            val stoppedRecording = runCatching { rtpAudioEngine.stopCallRecording() }.getOrNull()
            stoppedRecording?.let { entity ->
                runCatching { callRecordingsRepository.saveRecording(entity) }
            }

            val stats = rtpAudioEngine.stats.value
            val latencyMs = stats.qualityStats.latencyMs
            val jitterMs = rtpAudioEngine.averageJitterForEndedCall()
            
            val endTime = System.currentTimeMillis()
            val connectedAt = finalSession.connectedAtEpochMs
            // Example: connected 2,500 ms before the end gives 2 s. Connected 400 ms before gives
            // 0, which is raised to 1. A call that never connected logs 0.
            val durationSeconds = if (connectedAt != null) {
                ((endTime - connectedAt) / 1000L).toInt().coerceAtLeast(1)
            } else {
                0
            }
            
            // Only an inbound call ended as MISSED is logged with MISSED direction. An outbound
            // call with MISSED status keeps its direction but still gets the vibration and
            // notification below.
            val finalDirection = if (finalSession.direction == CallDirection.INBOUND && status == CallStatus.MISSED) {
                CallDirection.MISSED
            } else {
                finalSession.direction
            }

            if (finalDirection == CallDirection.MISSED || status == CallStatus.MISSED) {
                vibrationHapticsManager.triggerMissedCallVibration(
                    entitlementManager.isPro().value && currentSettings.vibrationMissedEnabled
                )
                runCatching {
                    PulseNotificationHelper.postMissedCallNotification(
                        context = context,
                        remoteDisplayName = finalSession.paiDisplayName ?: finalSession.remoteDisplayName,
                        remoteNumber = finalSession.remoteNumber.ifBlank { finalSession.remoteUri },
                        remoteUri = finalSession.remoteUri,
                        isPro = entitlementManager.isPro().value
                    )
                }
            }

            // A failed log write must not stop the leg promotion or teardown that follows.
            runCatching {
                callLogsRepository.recordLocalCall(
                    callId = finalSession.callId,
                    remoteUri = finalSession.remoteUri,
                    remoteDisplayName = finalSession.paiDisplayName ?: finalSession.remoteDisplayName,
                    direction = finalDirection,
                    status = status,
                    startedAtEpochMs = finalSession.startedAtEpochMs,
                    durationSeconds = durationSeconds,
                    codec = finalSession.codec,
                    localSipIdentity = activeDomain,
                    paiDisplayName = finalSession.paiDisplayName ?: "",
                    paiHeaderRaw = finalSession.paiHeaderRaw ?: "",
                    latencyMs = latencyMs,
                    jitterMs = jitterMs
                )
            }

            // A held leg takes priority over a waiting call. The waiting call stays waiting and is
            // copied into the restored session as a snapshot.
            val stillHeld = secondaryHeldSlot
            if (stillHeld != null) {
                secondaryHeldSlot = null
                // Both promotion branches pass false here. Only the full teardown passes true.
                runCatching { telecomController.disconnectCall(finalSession.callId, false) }
                
                restorePrimaryFromSlot(stillHeld)
                
                val waitingSnapshot = waitingSlot?.let { w ->
                    WaitingIncomingCall(
                        callId = w.session.callId,
                        remoteUri = w.session.remoteUri,
                        remoteDisplayName = w.session.paiDisplayName ?: w.session.remoteDisplayName,
                        remoteNumber = w.session.remoteNumber
                    )
                }

                val restoreActive = stillHeld.session.copy(
                    state = CallLifecycleState.ON_HOLD,
                    isOnHold = true,
                    waitingCall = waitingSnapshot,
                    heldCall = null
                )
                
                // The restored leg comes back still on hold, so audio stays held until it is
                // resumed. Media is not stopped in this branch.
                rtpAudioEngine.setOnHold(true)
                callStateMachine.switchForegroundToHold(restoreActive)
                _activeCall.value = callStateMachine.current().sessionOrNull
                startOrUpdateActiveCallService()
            } else {
                val waiting = waitingSlot
                if (waiting != null) {
                    // Promote the waiting incoming call to the foreground as ringing
                    waitingSlot = null
                    // The waiting ring timer is cancelled before the foreground ring timer is
                    // scheduled below, so only one timer runs for this call.
                    waitingRingTimeoutJob?.cancel()
                    waitingRingTimeoutJob = null
                    // Media from the ended call is stopped before the waiting call rings in the
                    // foreground.
                    runCatching { rtpAudioEngine.stopMedia() }
                    runCatching { telecomController.disconnectCall(finalSession.callId, false) }

                    restorePrimaryFromSlot(waiting)

                    val ringing = waiting.session.copy(
                        state = CallLifecycleState.INCOMING_RINGING,
                        waitingCall = null,
                        heldCall = null
                    )
                    callStateMachine.switchForegroundToDialing(ringing)
                    _activeCall.value = callStateMachine.current().sessionOrNull
                    startOrUpdateActiveCallService()
                    scheduleIncomingRingTimeout(waiting.session.callId)
                } else {
                    val liveEnding = finalSession.copy(
                        state = CallLifecycleState.ENDING,
                        statusText = "Disconnecting...",
                        isMuted = false
                    )
                    // If the state machine refuses the hangup transition, the session is still set
                    // to ENDING, so the UI shows the disconnect either way.
                    if (!callStateMachine.transitionToHangup(liveEnding, "Disconnecting...")) {
                        callStateMachine.updateSession { liveEnding }
                    }
                    _activeCall.value = callStateMachine.current().sessionOrNull
                    runCatching { rtpAudioEngine.stopMedia() }
                    runCatching { telecomController.disconnectCall(finalSession.callId, true) }

                    runCatching { context.stopService(Intent(context, ActiveCallService::class.java)) }

                    // Reset states immediately
                    pendingHoldReInvites.clear()
                    currentInviteRequest = null
                    activeDialogCallId = null
                    activeDialogFrom = ""
                    activeDialogTo = ""
                    activeRemoteContact = ""
                    activeRouteSet = emptyList()
                    activeCallCredentials = null
                    activeCallMediaStarted = false
                    activeRemoteIp = null
                    activeRemoteRtpPort = 0
                    activeLocalSdesCrypto = null
                    activeSrtpContext = null
                    activeSrtpFallbackAttempted = false
                    activeIsConsultativeForTransfer = false

                    val ended = callStateMachine.updateSession { cur -> cur.copy(statusText = reason) }
                    _activeCall.value = ended.sessionOrNull
                    // Only this full-teardown path goes on to the delayed idle step. The held and
                    // waiting branches leave this null.
                    shouldDelayAndPurge = finalSession.callId
                }
            }
        }
        
        if (shouldDelayAndPurge != null) {
            // This wait happens outside the lock. It keeps the ENDING session with its reason text
            // published for a moment before the state machine is asked to go idle.
            delay(1000)
            // The call id is passed so that idle is confirmed for this call only. _activeCall is
            // cleared and a downgrade is applied only when the state machine confirms.
            if (callStateMachine.confirmHangupCompleteToIdle(shouldDelayAndPurge)) {
                _activeCall.value = null
                // A deferred downgrade runs only after the call reaches idle, and only if the user
                // is still not Pro. Otherwise the flag stays set.
                if (pendingDowngradeAfterCall && !entitlementManager.isPro().value) {
                    pendingDowngradeAfterCall = false
                    applyProDowngradeNow()
                }
            }
        }
    }

}
