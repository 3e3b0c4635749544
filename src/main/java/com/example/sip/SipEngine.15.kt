package com.example.sip

import android.content.Context
import com.example.data.repository.CallLogsRepository
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.AudioRoute
import com.example.domain.model.CallDirection
import com.example.domain.model.CallLifecycleState
import com.example.domain.model.CallStateMachine
import com.example.domain.model.CallStatus
import com.example.domain.model.SipTransport
import com.example.domain.model.WaitingIncomingCall
import com.example.entitlement.EntitlementManager
import com.example.service.PulseNotificationHelper
import com.example.service.VibrationHapticsManager
import com.example.telecom.VoipTelecomController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SipEngine(
    private val context: Context,
    private val callLogsRepository: CallLogsRepository,
    private val telecomController: VoipTelecomController,
    private val vibrationHapticsManager: VibrationHapticsManager,
    private val entitlementManager: EntitlementManager,
    private val scope: CoroutineScope
) {
    private val rtpAudioEngine = RtpAudioEngine(context, telecomController)

    private val callStateMachine = CallStateMachine()

    private val _activeCall = MutableStateFlow<ActiveCallSession?>(null)

    val _callEvents = MutableSharedFlow<String>(extraBufferCapacity = 10)

    @Volatile
    private lateinit var currentSettings: AppFeatureSettings

    /** 35-second inbound ring timeout — automatically marks MISSED. */
    private var ringTimeoutJob: Job? = null

    private val finalizedCallIds = mutableSetOf<String>()

    private var activeDomain: String? = null
    private var activeTransport: SipTransport? = null

    /** Dialog slot for the background held call. */
    @Volatile
    private var secondaryHeldSlot: SipDialogSlot? = null

    /** Inbound call waiting while another dialog is active. */
    @Volatile
    private var waitingSlot: SipDialogSlot? = null

    private var activeCallMediaStarted: Boolean = false

    /** Sets a 35s timeout for unanswered inbound calls. */
    private fun scheduleIncomingRingTimeout(callId: String) {
        ringTimeoutJob?.cancel()
        ringTimeoutJob = scope.launch {
            kotlinx.coroutines.delay(35_000)
            val session = _activeCall.value
            if (session?.callId == callId
                && session.state == CallLifecycleState.INCOMING_RINGING) {
                finalizeCall(CallStatus.MISSED, "Missed (no answer)")
            }
        }
    }

    fun placeOutgoingCall(
        destinationInput: String,
        displayNameOverride: String? = null,
        isConsultative: Boolean = false,
    ) {
        scope.launch {
            placeOutgoingCallBody(destinationInput, isConsultative, this@SipEngine, displayNameOverride)
        }
    }

    /** Simulates an inbound call for testing; when DND is active it is logged as a rejected missed call instead. */
    fun triggerIncomingCallTest(callerName: String = "NOC Dispatch", callerNumber: String = "+14155550199", callerUri: String = "sip:+14155550199@pbx.enterprise.local", autoMissForTest: Boolean = false) {
        if (isEffectiveDndForTier()) {
            _callEvents.tryEmit("DND Mode is active — simulated inbound call rejected with 486 Busy Here.")
            runCatching {
                PulseNotificationHelper.postMissedCallNotification(context, callerName, callerNumber, callerUri, entitlementManager.isPro().value)
            }
            scope.launch {
                callLogsRepository.recordLocalCall(
                    callId = "dnd-${java.util.UUID.randomUUID().toString().take(8)}",
                    remoteUri = callerUri,
                    displayName = callerName,
                    direction = CallDirection.MISSED,
                    status = CallStatus.DECLINED,
                    startedAtMillis = System.currentTimeMillis(),
                    talkTimeSeconds = 0,
                    codec = effectiveCodecList().firstOrNull()?.sdpName ?: "PCMU",
                    transport = activeDomain,
                    sipFrom = callerName,
                    sipPai = "\"$callerName\" <$callerUri>;verstat=TN-Validation-Passed"
                )
            }
            return
        }
        if (!callStateMachine.canInitiateNewCall()) {
            return
        }

        val callId = "test-${java.util.UUID.randomUUID().toString().take(8)}"
        val simulatedPai = "\"$callerName\" <$callerUri>;verstat=TN-Validation-Passed"
        activeCallMediaStarted = false
        val initialRoute = rtpAudioEngine.prepareInitialCallRoute()
        telecomController.setDesiredAudioRoute(initialRoute)
        val initOutputs = rtpAudioEngine.getAvailableOutputDevices()
        val initMics = rtpAudioEngine.getAvailableMicDevices()
        val session = ActiveCallSession(
            callId = callId,
            sipUri = callerUri,
            displayName = callerName,
            phoneNumber = callerNumber,
            remoteUriString = callerName,
            pai = simulatedPai,
            direction = CallDirection.INBOUND,
            state = CallLifecycleState.INCOMING_RINGING,
            isSpeakerOn = initialRoute == AudioRoute.SPEAKER,
            audioRoute = initialRoute,
            audioOutputDevices = initOutputs,
            selectedAudioOutputDeviceId = initOutputs.find { it.route == initialRoute }?.id,
            audioMicDevices = initMics,
            selectedAudioMicDeviceId = initMics.find { it.route == initialRoute }?.id,
            bluetoothScoState = rtpAudioEngine.bluetoothScoState,
            connectedBluetoothName = rtpAudioEngine.getConnectedBluetoothName(),
            hasBluetoothPermission = rtpAudioEngine.hasBluetoothPermission(),
            isRtpStatsVisible = entitlementManager.isPro().value && activeTransport == SipTransport.TLS
        )
        finalizedCallIds.remove(callId)
        if (!callStateMachine.transitionToDialing(session)) return
        _activeCall.value = callStateMachine.current().sessionOrNull

        telecomController.reportIncomingCall(callId, callerName, callerUri)
        startOrUpdateActiveCallService()

        // Play inbound call incoming vibration
        vibrationHapticsManager.startInboundCallVibration(entitlementManager.isPro().value && currentSettings.vibrationInboundEnabled)
        if (autoMissForTest) {
            scope.launch {
                delay(4000)
                if (_activeCall.value?.callId == callId && _activeCall.value?.state == CallLifecycleState.INCOMING_RINGING) {
                    finalizeCall(CallStatus.MISSED, "Missed call")
                }
            }
        } else {
            scheduleIncomingRingTimeout(callId)
        }
    }

    companion object {
        private fun ActiveCallSession.withWaitingCall(
            incomingCallId: String,
            pai: SipMessageParser.PaiIdentity
        ): ActiveCallSession =
            copy(waitingIncomingCall = WaitingIncomingCall(
                callId = incomingCallId,
                sipUri = pai.uri,
                displayName = pai.callerName ?: pai.callerNumber,
                phoneNumber = pai.callerNumber
            ))
    }

    fun answerIncomingCallById(callId: String) {
        if (waitingSlot?.session?.callId == callId) {
            answerWaitingCall()
            return
        }
        if (_activeCall.value?.callId == callId) answerIncomingCall()
    }

    fun declineIncomingCallById(callId: String) {
        if (waitingSlot?.session?.callId == callId) {
            declineWaitingCall()
            return
        }
        if (_activeCall.value?.callId == callId) declineIncomingCall()
    }

    fun endCallById(callId: String) {
        if (waitingSlot?.session?.callId == callId) {
            declineWaitingCall()
            return
        }
        val parked = secondaryHeldSlot
        if (parked?.session?.callId == callId) {
            scope.launch {
                sendByeForSlot(parked)
                clearSecondaryHeldSlot(CallStatus.COMPLETED)
            }
            return
        }
        if (_activeCall.value?.callId == callId) endActiveCall()
    }

}
