package com.example.sip

import com.example.diagnostics.DiagnosticLogger
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.AudioCodec
import com.example.domain.model.CallLifecycleState
import com.example.domain.model.CallStateMachine
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipTransport
import com.example.entitlement.EntitlementManager
import com.example.security.SipCredentialVault
import com.example.service.VibrationHapticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SipEngine(
    private val vault: SipCredentialVault,
    private val callStateMachine: CallStateMachine,
    val diagnosticLogger: DiagnosticLogger,
    private val vibrationHapticsManager: VibrationHapticsManager,
    private val entitlementManager: EntitlementManager
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _activeCall = MutableStateFlow<ActiveCallSession?>(null)

    @Volatile private var currentSettings: AppFeatureSettings = AppFeatureSettings()

    private var localPort = 5060
    private var localIp: String? = null
    private var natMappedIp: String? = null
    private var natMappedPort: Int? = null
    private var activeTransport: SipTransport = SipTransport.UDP
    private var activeCallCredentials: SipCredentials? = null
    private var activeRemoteIp: String? = null
    private var activeRemoteRtpPort: Int = 0
    private var activeNegotiatedCodec: AudioCodec? = null
    private var activeNegotiatedPt: Int = 0
    private var activeTelephoneEventPt: Int = 101
    private var activeLocalSdesCrypto: SdesCryptoAttribute? = null
    private var activeSrtpContext: SrtpSessionContext? = null
    private var activeDialogFrom: String? = null
    private var ringTimeoutJob: Job? = null
    private var activeCallMediaStarted: Boolean = false
    private var currentInviteRequest: ParsedSipMessage? = null

    fun answerIncomingCall() {
        ringTimeoutJob?.cancel()
        vibrationHapticsManager.stopAllVibrations()

        scope.launch {
            val session = _activeCall.value ?: return@launch
            if (session.state != CallLifecycleState.INCOMING_RINGING) return@launch
            
            // Allocate real socket port before responding SDP
            val localRtpPort = rtpAudioEngine.preparePort()
            val req = currentInviteRequest
            val creds = activeCallCredentials ?: runCatching { vault.decryptForSession() }.getOrNull()

            // Ask the STUN server for our public media address when credentials are available
            val mappedEndpoint = if (creds != null) rtpAudioEngine.discoverStunEndpoint(creds.stunServer) else null

            val advertisedIp = mappedEndpoint?.publicIp ?: natMappedIp ?: localIp
            val advertisedRtpPort = mappedEndpoint?.publicPort ?: localRtpPort
            diagnosticLogger.updateMetrics { it.copy(sdpEndpoint = "$advertisedIp:$advertisedRtpPort") }
            
            // Build the SDP answer (200 OK)
            // Negotiate codec matching first choice
            val preferredCodecs = effectiveCodecList()
            val negotiatedCodec = preferredCodecs.firstOrNull() ?: AudioCodec.PCMU
            var negotiatedPt = negotiatedCodec.payloadType
            var negotiatedLabel = formatCodecLabel(negotiatedCodec)
            var negotiatedTePt = 101
            var localSdes: SdesCryptoAttribute? = null
            var srtpContext: SrtpSessionContext? = null
            
            if (req != null && creds != null) {
                val target = SipMessageParser.parseSdpMediaTarget(req.body, effectiveCodecList())
                val negotiatedCodecFromOffer = target?.negotiatedCodec ?: negotiatedCodec
                negotiatedPt = target?.negotiatedPayloadType ?: negotiatedPt
                negotiatedLabel = target?.negotiatedCodecLabel ?: negotiatedLabel
                negotiatedTePt = target?.telephoneEventPt ?: 101
                
                // Negotiate SDES Crypto
                val remoteSdes = target?.remoteSdesCrypto
                if (remoteSdes != null) {
                    localSdes = SdesCryptoAttribute.generate(remoteSdes.tag)
                    // Create context
                    try {
                        srtpContext = SrtpSessionContext(
                            outboundTransform = SrtpTransform(localSdes.masterKey, localSdes.masterSalt),
                            inboundTransform = SrtpTransform(remoteSdes.masterKey, remoteSdes.masterSalt) // Remote key is for inbound
                        )
                    } catch (e: Throwable) {
                        // Failure to set up SRTP context falls back to regular RTP
                        srtpContext = null
                        localSdes = null
                    }
                }
                
                val negotiatedSdp = SipMessageParser.buildSdp(
                    localIp = advertisedIp,
                    localPort = advertisedRtpPort,
                    isOffer = false,
                    codecs = listOf(negotiatedCodecFromOffer),
                    payloadTypes = mapOf(negotiatedCodecFromOffer to negotiatedPt),
                    sdesCrypto = localSdes
                )
                val responseMsg = SipMessageParser.buildResponse(
                    req = req,
                    statusCode = 200,
                    reason = "OK",
                    localIp = natMappedIp ?: localIp,
                    localPort = natMappedPort ?: localPort,
                    username = creds.sipUsername,
                    transport = activeTransport.name,
                    body = negotiatedSdp,
                    toTag = activeDialogFrom
                )
                sendRawSip(responseMsg)
                
                diagnosticLogger.updateMetrics { 
                    it.copy(remoteMediaEndpoint = target?.let { t -> "${t.remoteIp}:${t.remoteRtpPort} ($negotiatedLabel)" } ?: "None")
                }
                
                activeRemoteIp = target?.remoteIp
                activeRemoteRtpPort = target?.remoteRtpPort ?: 0
                activeNegotiatedCodec = negotiatedCodecFromOffer
                activeNegotiatedPt = negotiatedPt
                activeTelephoneEventPt = negotiatedTePt
                activeLocalSdesCrypto = localSdes
                activeSrtpContext = srtpContext
                
                rtpAudioEngine.setOnHold(false) // Flow packets
                rtpAudioEngine.startMedia(
                    remoteIp = activeRemoteIp,
                    remoteRtpPort = activeRemoteRtpPort,
                    payloadType = negotiatedPt,
                    codec = negotiatedCodecFromOffer,
                    telephoneEventPt = negotiatedTePt,
                    srtpContext = srtpContext
                )
            } else {
                // Reset the media state when the INVITE or the credentials are missing
                activeRemoteIp = null
                activeRemoteRtpPort = 0
                activeNegotiatedCodec = negotiatedCodec
                activeNegotiatedPt = negotiatedPt
                activeTelephoneEventPt = negotiatedTePt
                activeLocalSdesCrypto = null
                activeSrtpContext = null

                rtpAudioEngine.setOnHold(false)
                rtpAudioEngine.startMedia( // Flow packets
                    remoteIp = null,
                    remoteRtpPort = 0,
                    payloadType = negotiatedPt,
                    codec = negotiatedCodec,
                    telephoneEventPt = negotiatedTePt,
                    srtpContext = null
                )
            }
            activeCallMediaStarted = true

            val srtpActive = srtpContext != null && srtpContext.isActive
            val outputDevices = rtpAudioEngine.getAvailableOutputDevices()
            val micDevices = rtpAudioEngine.getAvailableMicDevices()
            val latestCall = _activeCall.value ?: session

            // Transition state to ACTIVE
            val activeSession = latestCall.copy(
                state = CallLifecycleState.ACTIVE,
                connectedAtMillis = System.currentTimeMillis(),
                isRecording = false,
                audioOutputDevices = outputDevices,
                selectedOutputDeviceId = latestCall.selectedOutputDeviceId ?: 
                    outputDevices.find { it.route == latestCall.audioRoute }?.id 
                    ?: outputDevices.firstOrNull()?.id,
                audioInputDevices = micDevices,
                selectedInputDeviceId = micDevices.find { it.route == latestCall.audioRoute }?.id 
                    ?: micDevices.firstOrNull()?.id,
                bluetoothScoState = rtpAudioEngine.bluetoothScoState,
                connectedBluetoothName = rtpAudioEngine.connectedBluetoothName,
                hasBluetoothPermission = rtpAudioEngine.hasBluetoothPermission(),
                codecLabel = negotiatedLabel,
                payloadType = negotiatedPt,
                telephoneEventPt = negotiatedTePt,
                srtpActive = srtpActive,
                mediaMode = if (srtpActive) "SRTP AES-128" else "RTP"
            )
            callStateMachine.transitionToActive(activeSession)
            _activeCall.value = callStateMachine.current().sessionOrNull
            telecomController.setCallActive(session.callId)
            startOrUpdateActiveCallService()
            if (entitlementManager.isPro().value && currentSettings.globalCallRecordingEnabled) {
                startRecordingForSession(activeSession)
            }
        }
    }

    companion object
}
