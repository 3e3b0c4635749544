package com.example.sip

import android.content.Context
import com.example.data.repository.CallLogsRepository
import com.example.diagnostics.DiagnosticCategory
import com.example.diagnostics.DiagnosticLogger
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.AudioCodec
import com.example.domain.model.AudioRoute
import com.example.domain.model.CallDirection
import com.example.domain.model.CallLifecycleState
import com.example.domain.model.CallStateMachine
import com.example.domain.model.CallStatus
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipTransport
import com.example.entitlement.EntitlementManager
import com.example.service.PulseNotificationHelper
import com.example.service.VibrationHapticsManager
import com.example.telecom.VoipTelecomController
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SipEngine(
    private val context: Context,
    private val callLogsRepository: CallLogsRepository,
    private val telecomController: VoipTelecomController,
    private val diagnosticLogger: DiagnosticLogger,
    private val vibrationHapticsManager: VibrationHapticsManager,
    internal val entitlementManager: EntitlementManager,
    internal val scope: CoroutineScope,
    private val rtpAudioEngine: RtpAudioEngine
) {
    internal val callStateMachine = CallStateMachine()

    internal val _activeCall = MutableStateFlow<ActiveCallSession?>(null)

    @Volatile internal var currentSettings: AppFeatureSettings = AppFeatureSettings()

    internal val finalizedCallIds: MutableSet<String> = mutableSetOf()

    internal var localIp: String = ""
    internal var localPort: Int = 0
    internal var activeTransport: SipTransport = SipTransport.UDP

    // Remote RTP target and Call-ID of the current dialog.
    private var activeRemoteIp: String? = null
    private var activeRemoteRtpPort: Int = 0
    internal var activeDialogCallId: String? = null

    // Dialog state captured from the current call's INVITE.
    internal var activeDialogFrom: String = ""
    internal var activeDialogTo: String = ""
    internal var activeRouteSet: List<String>? = null
    internal var activeRemoteContact: String = ""
    internal var activeCallCredentials: SipCredentials? = null

    internal var natMappedIp: String? = null
    internal var natMappedPort: Int? = null

    internal var currentInviteRequest: ParsedSipMessage? = null
    private var activeNegotiatedCodec: AudioCodec = AudioCodec.PCMU
    private var activeNegotiatedPt: Int = 0

    internal var activeLocalSdesCrypto: SdesCryptoAttribute? = null
    internal var activeSrtpContext: SrtpSessionContext? = null
    internal var activeCallMediaStarted: Boolean = false
    internal var activeSrtpFallbackAttempted: Boolean = false
    internal var activeIsConsultativeForTransfer: Boolean = false

    /** Incoming call presented as Call Waiting while another call is active. */
    @Volatile private var waitingSlot: SipDialogSlot? = null

    /** Second dialog kept on hold alongside the active call. */
    @Volatile internal var secondaryHeldSlot: SipDialogSlot? = null

    companion object

    /** Answers an incoming SIP request according to its method. */
    private suspend fun handleIncomingSipRequest(msg: ParsedSipMessage, credentials: SipCredentials) {
        when (msg.method) {
            "INVITE" -> {
                // Caller identity from P-Asserted-Identity, falling back to From
                val pai = SipMessageParser.parseCallerIdentityWithPai(msg)

                if (isEffectiveDndForTier()) {
                    val dndResponse = SipMessageParser.buildResponse(
                        request = msg,
                        statusCode = 486,
                        reason = "Busy Here",
                        localIp = natMappedIp ?: localIp,
                        localPort = natMappedPort ?: localPort,
                        username = credentials.sipUsername,
                        transportType = activeTransport.name
                    )
                    sendRawSip(dndResponse)

                    diagnosticLogger.log(DiagnosticCategory.SIP, "Incoming call blocked by DND Mode", "${pai.callerName ?: pai.callerNumber} (${pai.uri})")

                    // Post missed call alert
                    runCatching {
                        PulseNotificationHelper.postMissedCallNotification(
                            context = context,
                            callerName = pai.callerName ?: pai.callerNumber,
                            callerNumber = pai.callerNumber,
                            sipUri = pai.uri,
                            isPro = entitlementManager.isPro.value
                        )
                    }

                    scope.launch {
                        callLogsRepository.recordLocalCall(
                            callId = msg.callId.ifBlank { UUID.randomUUID().toString() },
                            remoteUri = pai.uri,
                            remoteDisplayName = pai.callerName ?: pai.callerNumber,
                            direction = CallDirection.MISSED,
                            status = CallStatus.DECLINED,
                            startedAtMs = System.currentTimeMillis(),
                            durationSeconds = 0,
                            codec = effectiveCodecList().firstOrNull()?.sdpName ?: "PCMU",
                            serverDomain = credentials.sipDomain,
                            assertedCallerName = pai.callerName ?: "",
                            rawPaiHeader = pai.rawPaiHeader ?: ""
                        )
                    }
                    return
                }

                // Re-INVITE on the current dialog: update the media target and answer with our SDP
                val activeSession = _activeCall.value
                if (activeSession != null && activeSession.callId == msg.callId) {
                    val sharedActiveRemoteSdp = SipMessageParser.parseSdpMediaTarget(msg.body, effectiveCodecList())
                    if (sharedActiveRemoteSdp != null) {
                        activeRemoteIp = sharedActiveRemoteSdp.remoteIp
                        activeRemoteRtpPort = sharedActiveRemoteSdp.remoteRtpPort
                        rtpAudioEngine.updateRemoteTarget(sharedActiveRemoteSdp.remoteIp, sharedActiveRemoteSdp.remoteRtpPort)
                    }
                    val preparedPort = rtpAudioEngine.preparePort()
                    val sdp = SipMessageParser.buildSdp(
                        localIp = natMappedIp ?: localIp,
                        rtpPort = preparedPort,
                        onHold = activeSession.isOnHold,
                        codecs = listOf(activeNegotiatedCodec),
                        payloadTypes = mapOf(activeNegotiatedCodec to activeNegotiatedPt),
                        sdesCrypto = activeLocalSdesCrypto
                    )
                    val response200 = SipMessageParser.buildResponse(
                        request = msg,
                        statusCode = 200,
                        reason = "OK",
                        localIp = natMappedIp ?: localIp,
                        localPort = natMappedPort ?: localPort,
                        username = credentials.sipUsername,
                        transportType = activeTransport.name,
                        body = sdp
                    )
                    sendRawSip(response200)
                    return
                }

                // Re-INVITE on the held secondary dialog: keep it on hold
                val heldSecondary = secondaryHeldSlot
                if (heldSecondary != null && heldSecondary.session.callId == msg.callId) {
                    val heldRemoteSdp = SipMessageParser.parseSdpMediaTarget(msg.body, effectiveCodecList())
                    if (heldRemoteSdp != null) {
                        heldSecondary.remoteIp = heldRemoteSdp.remoteIp
                        heldSecondary.remoteRtpPort = heldRemoteSdp.remoteRtpPort
                    }
                    val preparedPort = rtpAudioEngine.preparePort()
                    val sdp = SipMessageParser.buildSdp(
                        localIp = natMappedIp ?: localIp,
                        rtpPort = preparedPort,
                        onHold = true,
                        codecs = listOf(heldSecondary.negotiatedCodec),
                        payloadTypes = mapOf(heldSecondary.negotiatedCodec to heldSecondary.negotiatedPayloadType),
                        sdesCrypto = heldSecondary.localSdesCrypto
                    )
                    val response200 = SipMessageParser.buildResponse(
                        request = msg,
                        statusCode = 200,
                        reason = "OK",
                        localIp = natMappedIp ?: localIp,
                        localPort = natMappedPort ?: localPort,
                        username = credentials.sipUsername,
                        transportType = activeTransport.name,
                        body = sdp
                    )
                    sendRawSip(response200)
                    return
                }

                if (!callStateMachine.canInitiateNewCall()) {
                    // Call Waiting is offered only while a single call is active or on hold
                    val canOfferCallWaiting = activeSession != null &&
                        (activeSession.state == CallLifecycleState.ACTIVE || activeSession.state == CallLifecycleState.ON_HOLD) &&
                        secondaryHeldSlot == null && waitingSlot == null
                    if (canOfferCallWaiting && activeSession != null) {
                        val sessionId = msg.callId.ifBlank { UUID.randomUUID().toString() }
                        val advertisedIp = natMappedIp ?: localIp
                        val advertisedPort = natMappedPort ?: localPort
                        val localTag = UUID.randomUUID().toString().replace("-", "").take(12)
                        val waitingFrom = SipMessageParser.ensureTag(msg.to, localTag)
                        val trying = SipMessageParser.buildResponse(
                            request = msg, statusCode = 100, reason = "Trying",
                            localIp = advertisedIp, localPort = advertisedPort,
                            username = credentials.sipUsername, transportType = activeTransport.name
                        )
                        val ringing = SipMessageParser.buildResponse(
                            request = msg, statusCode = 180, reason = "Ringing",
                            localIp = advertisedIp, localPort = advertisedPort,
                            username = credentials.sipUsername, transportType = activeTransport.name,
                            toHeader = waitingFrom
                        )
                        sendRawSip(trying); sendRawSip(ringing)
                        val waitingSession = ActiveCallSession(
                            sessionId,
                            pai.uri,
                            pai.callerName ?: pai.callerNumber,
                            pai.callerNumber,
                            pai.callerName,
                            pai.rawPaiHeader,
                            CallDirection.INBOUND,
                            CallLifecycleState.INCOMING_RINGING,
                            isSpeakerOn = activeSession.isSpeakerOn,
                            audioRoute = activeSession.audioRoute
                        )
                        waitingSlot = SipDialogSlot(
                            waitingSession, msg, waitingFrom, msg.from,
                            routeSet = msg.recordRouteHeaders,
                            remoteContact = SipMessageParser.extractContactUri(msg.contact).ifBlank { SipMessageParser.extractContactUri(msg.from).ifBlank { msg.from } },
                            credentials = credentials
                        )
                        finalizedCallIds.remove(sessionId)
                        _activeCall.value = callStateMachine.updateSession {
                            it.copy(
                                waitingCallId = sessionId,
                                waitingCallerName = pai.callerName ?: pai.callerNumber,
                                waitingCallerUri = pai.uri
                            )
                        }.sessionOrNull

                        rtpAudioEngine.playCallWaitingTone()
                        telecomController.reportIncomingCall(sessionId, waitingSession.remoteDisplayName, pai.uri)
                        scheduleWaitingRingTimeout(sessionId)
                        diagnosticLogger.log(
                            DiagnosticCategory.SIP, "Call Waiting presented",
                            "${waitingSession.remoteDisplayName} (Call-ID=${sessionId.take(12)})"
                        )
                        return
                    }

                    // No room for another call: reject with 486 Busy Here and log it as missed
                    val busy = SipMessageParser.buildResponse(
                        request = msg, statusCode = 486, reason = "Busy Here",
                        localIp = natMappedIp ?: localIp, localPort = natMappedPort ?: localPort,
                        username = credentials.sipUsername, transportType = activeTransport.name
                    )
                    sendRawSip(busy)
                    runCatching {
                        PulseNotificationHelper.postMissedCallNotification(
                            context = context,
                            callerName = pai.callerName ?: pai.callerNumber,
                            callerNumber = pai.callerNumber,
                            sipUri = pai.uri,
                            isPro = entitlementManager.isPro.value
                        )
                    }
                    scope.launch {
                        callLogsRepository.recordLocalCall(
                            callId = msg.callId.ifBlank { UUID.randomUUID().toString() },
                            remoteUri = pai.uri,
                            remoteDisplayName = pai.callerName ?: pai.callerNumber,
                            direction = CallDirection.MISSED,
                            status = CallStatus.MISSED,
                            startedAtMs = System.currentTimeMillis(),
                            durationSeconds = 0,
                            codec = effectiveCodecList().firstOrNull()?.sdpName ?: "PCMU",
                            serverDomain = credentials.sipDomain,
                            assertedCallerName = pai.callerName ?: "",
                            rawPaiHeader = pai.rawPaiHeader ?: ""
                        )
                    }
                    return
                }

                // New incoming call: record the dialog state from the INVITE
                currentInviteRequest = msg
                activeDialogCallId = msg.callId
                activeCallCredentials = credentials
                activeDialogFrom = SipMessageParser.ensureTag(msg.to, UUID.randomUUID().toString().replace("-", "").take(12))
                activeDialogTo = msg.from
                activeRouteSet = msg.recordRouteHeaders
                activeRemoteContact = SipMessageParser.extractContactUri(msg.contact).ifBlank { SipMessageParser.extractContactUri(msg.from).ifBlank { msg.from } }
                activeCallMediaStarted = false
                activeLocalSdesCrypto = null
                activeSrtpContext = null
                activeSrtpFallbackAttempted = false
                activeIsConsultativeForTransfer = false

                val advertisedIp = natMappedIp ?: localIp
                val advertisedPort = natMappedPort ?: localPort
                val routeTrying = SipMessageParser.buildResponse(msg, 100, "Trying", advertisedIp, advertisedPort, credentials.sipUsername, activeTransport.name)
                val routeRinging = SipMessageParser.buildResponse(msg, 180, "Ringing", advertisedIp, advertisedPort, credentials.sipUsername, activeTransport.name, toHeader = activeDialogFrom)
                sendRawSip(routeTrying)
                sendRawSip(routeRinging)

                val remoteSdp = SipMessageParser.parseSdpMediaTarget(msg.body, effectiveCodecList())
                val isSrtpOffered = remoteSdp?.remoteSdesCrypto != null
                val initialAudioRoute = rtpAudioEngine.prepareInitialCallRoute()
                telecomController.setDesiredAudioRoute(initialAudioRoute)
                val earpieceOutputs = rtpAudioEngine.getAvailableOutputDevices()
                val earpieceInputs = rtpAudioEngine.getAvailableMicDevices()

                val newSession = ActiveCallSession(
                    msg.callId.ifBlank { UUID.randomUUID().toString() },
                    pai.uri,
                    pai.callerName ?: pai.callerNumber,
                    pai.callerNumber,
                    pai.callerName,
                    pai.rawPaiHeader,
                    CallDirection.INBOUND,
                    CallLifecycleState.INCOMING_RINGING,
                    isSpeakerOn = initialAudioRoute == AudioRoute.SPEAKER,
                    audioRoute = initialAudioRoute,
                    availableOutputDevices = earpieceOutputs,
                    selectedOutputDeviceId = earpieceOutputs.firstOrNull { it.route == initialAudioRoute }?.id,
                    availableMicDevices = earpieceInputs,
                    selectedMicDeviceId = earpieceInputs.firstOrNull { it.route == initialAudioRoute }?.id,
                    bluetoothScoState = rtpAudioEngine.getBluetoothScoState(),
                    connectedBluetoothName = rtpAudioEngine.getConnectedBluetoothName(),
                    hasBluetoothConnectPermission = rtpAudioEngine.hasBluetoothPermission(),
                    isSrtp = isSrtpOffered,
                    mediaState = if (isSrtpOffered) "SRTP AES-128" else "RTP"
                )
                finalizedCallIds.remove(newSession.callId)
                if (callStateMachine.transitionToDialing(newSession)) {
                    _activeCall.value = callStateMachine.current().sessionOrNull
                    telecomController.reportIncomingCall(newSession.callId, newSession.remoteDisplayName, pai.uri)
                    startOrUpdateActiveCallService()

                    val entitled = entitlementManager.isPro.value
                    val activeEntitledVibrationInbound = entitled && currentSettings.vibrationInboundEnabled

                    vibrationHapticsManager.startInboundCallVibration(activeEntitledVibrationInbound)
                    scheduleIncomingRingTimeout(newSession.callId)
                }
            }

            "ACK" -> {
                diagnosticLogger.log(DiagnosticCategory.SIP, "Inbound ACK received", "Call-ID=${msg.callId.take(12)}")
            }

            "BYE" -> {
                val byeOk = SipMessageParser.buildResponse(msg, 200, "OK", natMappedIp ?: localIp, natMappedPort ?: localPort, credentials.sipUsername, activeTransport.name, toHeader = msg.to)
                sendRawSip(byeOk)

                val waiting = waitingSlot
                val held = secondaryHeldSlot
                val activeSession = _activeCall.value

                // BYE for the call-waiting slot -> resolve the waiting party as MISSED.
                if (waiting != null && msg.callId == waiting.session.callId) {
                    dismissWaitingSlot(CallStatus.MISSED)
                    return
                }
                if (held != null && msg.callId == held.session.callId) {
                    clearSecondaryHeldSlot(CallStatus.COMPLETED)
                    return
                }
                if (activeSession != null && msg.callId.isNotBlank() && msg.callId == activeSession.callId) {
                    val finalStatus = if (activeSession.connectedAtEpochMs != null) CallStatus.COMPLETED else CallStatus.MISSED
                    finalizeCall(finalStatus, "Remote party ended call")
                }
            }

            "REFER" -> {
                val accepted = SipMessageParser.buildResponse(msg, 202, "Accepted", natMappedIp ?: localIp, natMappedPort ?: localPort, credentials.sipUsername, activeTransport.name)
                sendRawSip(accepted)
            }

            "OPTIONS" -> {
                val response200 = SipMessageParser.buildResponse(
                    request = msg,
                    statusCode = 200,
                    reason = "OK",
                    localIp = natMappedIp ?: localIp,
                    localPort = natMappedPort ?: localPort,
                    username = credentials.sipUsername,
                    transportType = activeTransport.name
                )
                sendRawSip(response200)
            }

            "CANCEL" -> {
                // The 200 OK to a CANCEL echoes the request's To header.
                val response200 = SipMessageParser.buildResponse(
                    request = msg, statusCode = 200, reason = "OK",
                    localIp = natMappedIp ?: localIp, localPort = natMappedPort ?: localPort,
                    username = credentials.sipUsername, transportType = activeTransport.name, toHeader = msg.to
                )
                sendRawSip(response200)
                val activeSessionEnd = _activeCall.value
                val waitingForEnd = waitingSlot
                if (waitingForEnd != null && msg.callId == waitingForEnd.session.callId) {
                    dismissWaitingSlot(CallStatus.MISSED); return
                }
                if (activeSessionEnd != null && msg.callId.isNotBlank() && msg.callId == activeSessionEnd.callId) { finalizeCall(CallStatus.MISSED, "Missed call") }
            }

            "NOTIFY" -> {
                val response200 = SipMessageParser.buildResponse(
                    request = msg,
                    statusCode = 200,
                    reason = "OK",
                    localIp = natMappedIp ?: localIp,
                    localPort = natMappedPort ?: localPort,
                    username = credentials.sipUsername,
                    transportType = activeTransport.name
                )
                sendRawSip(response200)
                handleReferNotify(msg)
                handleMessageSummaryNotify(msg)
            }
        }
    }
}
