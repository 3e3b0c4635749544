package com.example.sip

import com.example.domain.model.ActiveCallSession
import com.example.domain.model.AudioCodec
import com.example.domain.model.AudioRoute
import com.example.domain.model.CallLifecycleState
import com.example.domain.model.CallState
import com.example.domain.model.CallStateMachine
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipTransport
import com.example.security.SipCredentialVault
import com.example.telecom.VoipTelecomController
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SipEngine(
    private val callStateMachine: CallStateMachine,
    private val vault: SipCredentialVault,
    val rtpAudioEngine: RtpAudioEngine,
    private val telecomController: VoipTelecomController,
    private val scope: CoroutineScope
) {
    companion object

    private val _activeCall = MutableStateFlow<ActiveCallSession?>(null)

    /**
     * tryEmit never suspends. With a replay of 50 plus 32 extra slots, a message is dropped once
     * slow collectors leave the buffer full. Late subscribers still see the last 50 messages.
     */
    private val _callEvents = MutableSharedFlow<String>(
        replay = 50,
        extraBufferCapacity = 32
    )
    private var activeDialogTo: String = ""
    private var activeDialogFrom: String = ""
    private var activeRouteSet: List<String> = emptyList()
    private var activeRemoteContact: String = ""
    private var localIp: String = "0.0.0.0"
    private var localPort: Int = 5060
    private var activeLocalSdesCrypto: SdesCryptoAttribute? = null
    private var activeCallCredentials: SipCredentials? = null
    private var activeTransport: SipTransport = SipTransport.UDP
    private var currentInviteRequest: ParsedSipMessage? = null
    private var natMappedIp: String? = null
    private var natMappedPort: Int? = null
    /** In-flight hold/unhold re-INVITEs, keyed by their CSeq number. */
    private val pendingHoldReInvites = ConcurrentHashMap<Int, PendingHoldReInvite>()

    /**
     * Monotonic hold SDP version counter. Each hold/unhold toggle increments this
     * before building the re-INVITE SDP.
     */
    private val holdSdpVersionCounter = AtomicLong(0)

    fun dismissEndedCall() {
        val state = callStateMachine.current()
        if (state is CallState.Hangup && state.session.state == CallLifecycleState.ENDED) {
            // The hangup only clears _activeCall when the state machine confirms the same callId
            // moved to idle.
            val confirmed = callStateMachine.confirmHangupCompleteToIdle(state.session.callId)
            if (confirmed) {
                _activeCall.value = null
            }
        }
    }

    /**
     * Toggle mute state on the active call and the underlying RTP audio engine.
     */
    fun toggleMute() {
        val current = _activeCall.value ?: return
        val newMuted = !current.isMuted
        rtpAudioEngine.setMuted(newMuted)
        // getSessionOrNull can yield null, which clears _activeCall if the state machine is not
        // holding a session.
        _activeCall.value = callStateMachine.updateSession { it.copy(isMuted = newMuted) }.getSessionOrNull()
        startOrUpdateActiveCallService()
    }

    /** Speaker toggle; the target route is resolved from the available Bluetooth and wired outputs. */
    fun toggleSpeaker() {
        val current = _activeCall.value ?: return
        val target = BluetoothHeadsetManager.resolveSpeakerToggleTarget(
            currentRoute = current.audioRoute,
            hasOutputBluetooth = rtpAudioEngine.hasBluetoothOutputAvailable(),
            hasOutputWired = rtpAudioEngine.hasWiredOutputAvailable()
        )
        switchAudioRoute(target)
    }

    /** Toggles audio routing to a connected Bluetooth headset. */
    fun toggleBluetooth() {
        val current = _activeCall.value ?: return
        if (!rtpAudioEngine.hasBluetoothPermission()) {
            _callEvents.tryEmit("Grant Bluetooth permission to route audio to headsets.")
            return
        }
        val hasBt = rtpAudioEngine.hasBluetoothOutputAvailable()
        // A call already on Bluetooth may still toggle away when the headset output has vanished.
        if (!hasBt && current.audioRoute != AudioRoute.BLUETOOTH) {
            _callEvents.tryEmit("No Bluetooth HSP/HFP headset connected.")
            return
        }
        val target = BluetoothHeadsetManager.resolveBluetoothToggleTarget(
            currentRoute = current.audioRoute,
            hasOutputBluetooth = hasBt,
            hasOutputWired = rtpAudioEngine.hasWiredOutputAvailable()
        )
        switchAudioRoute(target)
    }

    fun switchAudioRoute(route: AudioRoute) {
        val current = _activeCall.value ?: return
        // The engine may land on a different route than requested. The actual route drives telecom
        // and session state.
        val actualRoute = rtpAudioEngine.switchAudioRoute(route)
        telecomController.setAudioRoute(current.callId, actualRoute)
        
        val available = rtpAudioEngine.getAvailableOutputDevices()
        val micDevices = rtpAudioEngine.getAvailableMicDevices()
        _activeCall.value = callStateMachine.updateSession {
            it.copy(
                isSpeakerOn = (actualRoute == AudioRoute.SPEAKER),
                audioRoute = actualRoute,
                availableOutputDevices = available,
                selectedOutputDeviceId = available.find { device -> device.route == actualRoute }?.id ?: it.selectedOutputDeviceId,
                availableMicDevices = micDevices,
                selectedMicDeviceId = micDevices.find { device -> device.route == actualRoute }?.id ?: it.selectedMicDeviceId,
                bluetoothScoState = rtpAudioEngine.getBluetoothScoState(),
                connectedBluetoothName = rtpAudioEngine.getConnectedBluetoothName(),
                hasBluetoothPermission = rtpAudioEngine.hasBluetoothPermission()
            )
        }.getSessionOrNull()
    }

    /** Selects a specific output audio device and updates the session's route and device lists. */
    fun selectOutputDevice(deviceId: Int) {
        val current = _activeCall.value ?: return
        // A null result means the device could not be selected, and the session is left unchanged.
        val routedTo = rtpAudioEngine.selectOutputDevice(deviceId) ?: return
        telecomController.setAudioRoute(current.callId, routedTo)
        val micDevices = rtpAudioEngine.getAvailableMicDevices()
        _activeCall.value = callStateMachine.updateSession {
            it.copy(
                isSpeakerOn = (routedTo == AudioRoute.SPEAKER),
                audioRoute = routedTo,
                availableOutputDevices = rtpAudioEngine.getAvailableOutputDevices(),
                selectedOutputDeviceId = deviceId,
                availableMicDevices = micDevices,
                selectedMicDeviceId = micDevices.find { device -> device.route == routedTo }?.id ?: it.selectedMicDeviceId,
                bluetoothScoState = rtpAudioEngine.getBluetoothScoState(),
                connectedBluetoothName = rtpAudioEngine.getConnectedBluetoothName(),
                hasBluetoothPermission = rtpAudioEngine.hasBluetoothPermission()
            )
        }.getSessionOrNull()
    }

    /** Selects a specific input microphone device for the active call. */
    fun selectMicDevice(deviceId: Int) {
        val current = _activeCall.value ?: return
        val success = rtpAudioEngine.selectMicDevice(deviceId)
        // A failed selection leaves the session's mic fields untouched.
        if (success) {
            _activeCall.value = callStateMachine.updateSession {
                it.copy(
                    selectedMicDeviceId = deviceId,
                    availableMicDevices = rtpAudioEngine.getAvailableMicDevices(),
                    bluetoothScoState = rtpAudioEngine.getBluetoothScoState(),
                    connectedBluetoothName = rtpAudioEngine.getConnectedBluetoothName(),
                    hasBluetoothPermission = rtpAudioEngine.hasBluetoothPermission()
                )
            }.getSessionOrNull()
        }
    }

    /** Re-polls the audio system devices and refreshes the active call's device lists. */
    fun refreshAudioDevices() {
        rtpAudioEngine.refreshAudioDevices()
        // The engine is refreshed even without a call. Session lists are updated only when one
        // exists.
        _activeCall.value?.let { current ->
            _activeCall.value = callStateMachine.updateSession {
                it.copy(
                    availableOutputDevices = rtpAudioEngine.getAvailableOutputDevices(),
                    availableMicDevices = rtpAudioEngine.getAvailableMicDevices(),
                    bluetoothScoState = rtpAudioEngine.getBluetoothScoState(),
                    connectedBluetoothName = rtpAudioEngine.getConnectedBluetoothName(),
                    hasBluetoothPermission = rtpAudioEngine.hasBluetoothPermission()
                )
            }.getSessionOrNull()
        }
    }

    fun toggleHold() {
        val currentSession = _activeCall.value ?: return
        val newHoldCondition = !currentSession.isOnHold
        setHoldState(newHoldCondition)
    }

    /**
     * Update hold state on the underlying RTP engine, state machine and SDP media.
     * @param hold true to hold, false to unhold
     */
    fun setHoldState(hold: Boolean) {
        val c = _activeCall.value ?: return
        // Hold is only meaningful on an answered call. Ringing, dialing or ended calls are
        // ignored.
        if (c.state != CallLifecycleState.ACTIVE && c.state != CallLifecycleState.ON_HOLD) return
        // Repeating the current hold state is a no-op, so no duplicate re-INVITE goes out.
        if (c.isOnHold == hold) return

        rtpAudioEngine.setOnHold(hold)
        telecomController.setCallOnHold(c.callId, hold)
        
        // Use transition action to move between ACTIVE (on unhold) or ON_HOLD (on hold)
        val transitionSuccess = if (hold) {
            callStateMachine.transitionToHold(c.copy(state = CallLifecycleState.ON_HOLD, isOnHold = true))
        } else {
            callStateMachine.transitionToActive(c.copy(state = CallLifecycleState.ACTIVE, isOnHold = false))
        }
        
        // If the state machine rejects the transition, _activeCall keeps the previous session even
        // though media and telecom were already switched.
        if (transitionSuccess) {
            // Re-read from the state machine so the published session matches its stored copy.
            _activeCall.value = callStateMachine.current().getSessionOrNull()
            startOrUpdateActiveCallService()
        }

        // SDP Re-INVITE — only send if there is an active dialog
        val hasDialog = currentInviteRequest != null || activeDialogFrom.isNotBlank()
        // A dialog counts as present if the INVITE is kept or a From header is known. Without one,
        // hold changes only local media and state.
        if (hasDialog) {
            scope.launch {
                // Per-call credentials come first. A failed vault decrypt becomes null, and the
                // request then uses a fixed fallback username.
                val creds = activeCallCredentials ?: runCatching { vault.decryptForSession() }.getOrNull()
                val rtpPort = rtpAudioEngine.preparePort()
                val targetUri = activeRemoteContact.ifBlank { c.remoteUri }
                val fromHeader = activeDialogFrom.ifBlank { "<sip:local@pulsesip>" }
                val toHeader = activeDialogTo.ifBlank { "<${c.remoteUri}>" }
                // NAT-mapped address and port take precedence over the local socket values, so the
                // peer is told the externally reachable endpoint.
                val connectionIp = natMappedIp ?: localIp
                val mediaPort = natMappedPort ?: localPort
                val sdpAdvertisedIp = connectionIp
                val transportName = activeTransport.name
                // Snapshot of the route set, shared by the pending entry and the outgoing request.
                val activeRoute = activeRouteSet.toList()
                
                // The match is a case-insensitive prefix check on the session's codec string. A
                // hit re-offers only that codec with its negotiated payload type. A miss offers
                // the full effective list with no payload-type overrides.
                val negotiatedCodec = AudioCodec.entries.firstOrNull { c.codec.startsWith(it.sdpName, ignoreCase = true) }
                val activeCodecs = if (negotiatedCodec != null) listOf(negotiatedCodec) else effectiveCodecList()
                val pts = if (negotiatedCodec != null) mapOf(negotiatedCodec to c.negotiatedPayloadType) else emptyMap()
                
                // Fresh dialog CSeq for this mid-dialog re-INVITE.
                val reInviteCseq = nextDialogCseq()
                
                // Each re-INVITE transaction carries its own Via branch parameter.
                val reInviteUid = UUID.randomUUID().toString()
                // The "z9hG4bK" prefix is the RFC 3261 branch cookie. The suffix is the first 12
                // hex characters of a dash-free UUID, so each re-INVITE gets a new transaction
                // branch.
                val reInviteBranch = "z9hG4bK" + reInviteUid.replace("-", "").take(12)

                // SDP version: the monotonic counter, floored at the current Unix time in seconds plus one.
                val newSdpVersion = maxOf(
                    holdSdpVersionCounter.incrementAndGet(),
                    (System.currentTimeMillis() / 1000L) + 1L
                )

                // Register the pending hold/unhold re-INVITE under its CSeq.
                val pendingHoldEntry = PendingHoldReInvite(
                    callId = c.callId,
                    holdEnabled = hold,
                    credentials = creds,
                    targetUri = targetUri,
                    fromHeader = fromHeader,
                    toHeader = toHeader,
                    connectionIp = connectionIp,
                    mediaPort = mediaPort,
                    advertisedIp = sdpAdvertisedIp,
                    rtpPort = rtpPort,
                    transport = transportName,
                    activeRouteSet = activeRoute,
                    codecPref = activeCodecs,
                    pts = pts,
                    sdpVersion = newSdpVersion,
                    cseq = reInviteCseq,
                    branch = reInviteBranch,
                    localSdesCrypto = activeLocalSdesCrypto
                )
                // Stored before sendRawSip, so the entry already exists under its CSeq if the
                // reply arrives at once.
                pendingHoldReInvites[reInviteCseq] = pendingHoldEntry
                
                val reInviteSdp = SipMessageParser.buildReInviteHold(
                    targetUri = targetUri,
                    fromHeader = fromHeader,
                    toHeader = toHeader,
                    connectionIp = connectionIp,
                    mediaPort = mediaPort,
                    advertisedIp = sdpAdvertisedIp,
                    rtpPort = rtpPort,
                    transport = transportName,
                    callId = c.callId,
                    cseq = reInviteCseq,
                    holdEnabled = hold,
                    username = creds?.sipUsername ?: "pulsesip",
                    codecPref = activeCodecs,
                    pts = pts,
                    routeSet = activeRoute,
                    branch = reInviteBranch,
                    sdpVersion = newSdpVersion,
                    localSdesCrypto = activeLocalSdesCrypto
                )
                
                sendRawSip(reInviteSdp)
            }
        }
    }

}
